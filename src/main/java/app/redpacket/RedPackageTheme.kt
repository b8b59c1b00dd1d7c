package app.redpacket

/**
 * A look for red packets. url holds its pictures: x0 the thumbnail in the theme list, x2/x3 the
 * detail page background while open/after, x4/x5 the chat bubble's background and icon while it
 * can be opened, x6/x7 the same once it is used up or expired.
 */
class RedPackageTheme {
    var id = 0
    var title = ""
    var url = Url()

    class Url {
        var x0 = ""
        var x1 = ""
        var x2 = ""
        var x3 = ""
        var x4 = ""
        var x5 = ""
        var x6 = ""
        var x7 = ""
    }
}
