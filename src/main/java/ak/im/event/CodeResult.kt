/*
 * Pairs a string with an integer code in one immutable value, with no validation of either.
 */
package ak.im.event

class CodeResult(val str: String, val code: Int)
