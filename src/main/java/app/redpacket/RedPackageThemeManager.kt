package app.redpacket

/**
 * The red packet themes known so far, shared by the screens that draw red packets; a fresh list
 * from the server replaces its content in place.
 */
object RedPackageThemeManager {
    private val themes = mutableListOf<RedPackageTheme>()

    @JvmStatic
    fun getRedPackageThemeList(): MutableList<RedPackageTheme> = themes
}
