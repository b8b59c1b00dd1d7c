/*
 * Holds the string pwd in a read-only property and nothing else.
 */
package ak.im.event

class PwdHolder(val pwd: String)
