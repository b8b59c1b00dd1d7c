package ak.im.module

/**
 * One app of the workspace. appType 2 is a channel and 3 a bot (appId names it), any other type
 * a web app at url; a local app (the workflow) is built in, with iconRes as its icon, and usable
 * once isConfigured.
 */
class AKExternalApp {
    var appId: String = ""
    var name: String = ""
    var iconUrl: String? = null
    var iconRes: Int = 0
    var appType: Int = 0
    var url: String = ""
    var isLocalApp: Boolean = false
    var isConfigured: Boolean = true
}
