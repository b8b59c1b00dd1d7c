package ak.im.module

/**
 * A language the server offers for the app (configuration "lngPatch"): its code (e.g. "fr-FR"),
 * its name in itself (lng_nativename), the hash of its current files and where to fetch them (the main file and the OEM one, "" for
 * none). Kept by AccountManager2 once downloaded.
 */
data class LanResourceData(
    var lng_code: String = "",
    var lng_nativename: String = "",
    var hash: String = "",
    var lng_resource: String = "",
    var lng_resource_oem: String = ""
)
