package ak.im.module

/**
 * The changes to a built-in language's texts (configuration "lngDiffPatch"): its code, the hash
 * of the current change file and where to fetch it.
 */
data class LanResourceDiffData(
    var lng_code: String = "",
    var hash: String = "",
    var lng_diff_resource: String = ""
)
