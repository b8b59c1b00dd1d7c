/*
 * Holds an Int progress with name and size, where size is a String and not a number.
 */
package ak.im.event

class FileProgress(val progress: Int, val name: String, val size: String)
