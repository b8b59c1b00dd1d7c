package app.redpacket

import ak.im.net.BaseResult

/**
 * The server's list of red packet themes.
 */
class RedPackageThemeData : BaseResult() {
    var data: List<RedPackageTheme> = emptyList()
}
