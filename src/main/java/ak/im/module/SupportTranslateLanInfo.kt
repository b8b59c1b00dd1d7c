package ak.im.module

/**
 * A language the server's AI translation supports: its key (language tag) and its name in
 * itself (nativeName).
 */
data class SupportTranslateLanInfo(val key: String, val nativeName: String)
