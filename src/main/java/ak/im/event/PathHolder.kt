/*
 * Holds a path string exactly as given; it does no normalisation or existence check.
 */
package ak.im.event

class PathHolder(val path: String)
