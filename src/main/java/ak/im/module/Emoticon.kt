package ak.im.module

/**
 * One of the user's own emoticons (a saved image). time orders them, newest first; a placeholder
 * tile keeps its drawable id in time and has no id. first is the user's own order key, negative
 * when unset.
 */
class Emoticon {
    var id: String? = null
    var url: String? = null
    var time: Int = 0
    var first: Int = -1
}
