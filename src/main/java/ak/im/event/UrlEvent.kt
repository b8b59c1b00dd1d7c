/*
 * Open class holding one String url, which is not parsed or validated.
 */
package ak.im.event

open class UrlEvent(val url: String)
