package ak.im.event

/**
 * Holds a url plus a with string, which callers may omit when constructing it.
 */
class UrlTarget(val url: String,val with:String="")
