/*
 * Int bit-flag helpers, pipe-joined name strings for two flag sets, a host-to-server-ID
 * conversion, and groupings of numeric result codes. needStopParse combines three of those groups
 * with two extra codes.
 */
package ak.im.module

fun Int.addFlag(flag: Int): Int = this or flag
/**
 * True only when every bit of flag is set: 6.hasFlag(2) is true, 6.hasFlag(3) is false, and any
 * value has flag 0.
 */
fun Int.hasFlag(flag: Int): Boolean = (this and flag) == flag
/**
 * Clears the given bits and keeps the rest, e.g. 7.removeFlag(2) gives 5.
 */
fun Int.removeFlag(flag: Int): Int = this and flag.inv()



//AKCDiscoverInstanceStatus
fun Int.DiscoverInstanceStatusF(): String {
    val info = emptyList<String>().toMutableList()

    if (this.hasFlag(1)) {
        info.add("AKCDiscoverInstanceStatus_None")
    }
    if (this.hasFlag(2)) {
        info.add("AKCDiscoverInstanceStatus_Changed")
    }
    if (this.hasFlag(4)) {
        info.add("AKCDiscoverInstanceStatus_AccessNoChanged")
    }

    // Names follow bit order, e.g. 5 gives the None and AccessNoChanged names joined by "|"; a
    // value with none of these bits gives an empty string.
    return info.joinToString(separator = "|", prefix = "", postfix = "")
}
//AKCServerGetPolicy
fun Int.ServerGetPolicyF(): String {
    val info = emptyList<String>().toMutableList()

    /// init discover
    if (this.hasFlag(1)) {
        info.add("AKCServerGetPolicy_DiscoverInit")
    }
    /// use cache
    if (this.hasFlag(2)) {
        info.add("AKCServerGetPolicy_DiscoverUseCache")
    }
    /// refresh
    if (this.hasFlag(4)) {
        info.add("AKCServerGetPolicy_DiscoverRefresh")
    }
    /// check and save
    if (this.hasFlag(8)) {
        info.add("AKCServerGetPolicy_DiscoverCheck")
    }

    return info.joinToString(separator = "|")
}

/**
 * Any string without a dot counts, including the empty string.
 */
fun String.isID(): Boolean {
    return !this.contains(".")
}

fun String.toServerID(): String {
    /// 已知域名取第一段，自己的服务域名取自己的ID
    var serverID = this
    // The host checks ignore case and match anywhere in the string, not only at its end.
    if (serverID.contains(".")) {
        if (serverID.contains(".enterprise.alpha.example", true) ||
                serverID.contains(".pro.bravo.example", true) ||
                serverID.contains(".enterprise.bravo.example", true) ||
                serverID.contains(".app.charlie.example", true) ||
                serverID.contains(".app.delta.example", true) ||
                serverID.contains(".app.echo.example", true) ||
                serverID.contains(".chat.echo.example", true) ||
                serverID.contains(".chat.echo-global.example", true) ||
                serverID.contains(".app.foxtrot.example", true)) {
            // Keeps the text before the first dot, e.g. "abc.app.delta.example" becomes "abc".
            serverID = serverID.split(".").first()
        } else if (serverID.equals("service.alpha.example", true)) {
            // This needs a whole-string match, ignoring case; other dotted strings come back
            // unchanged.
            serverID = "echo"
        }
    }
    return serverID
}

/**
 * True for any ServerInvalid, ServerErr or ServerOffline code, and also for 600001 and 600003.
 */
fun Int.needStopParse(): Boolean {
    return ServerInvalid()
            || ServerErr()
            || ServerOffline()
            || this == 600001
            || this == 600003
}

fun Int.ServerInvalid(): Boolean {
    return this == 65539 ||
            this == 65540 ||
            this == 65541 ||
            this == 65542 ||
            this == 65543
}

fun Int.ServerErr(): Boolean {
    return this == 65400 ||
            this == 65537 ||
            this == 65538 ||
            this == 65544 ||
            this == 65545 ||
            this == 100004 ||
            this == 65546 ||
            this == 65535 ||
            this == 65536 ||
            this == 65548 ||
            this == 1 ||
            this == 65547
}

/**
 * The same codes as ServerErr except 65546 and 65547.
 */
fun Int.ServerErrNeedHandleAfterLogin(): Boolean {
    return this == 65400 ||
            this == 65537 ||
            this == 65538 ||
            this == 65544 ||
            this == 65545 ||
            this == 65535 ||
            this == 65536 ||
            this == 65548 ||
            this == 1 ||
            this == 100004
}

fun Int.ServerOffline(): Boolean {
    return this == 600000
}

fun Int.TLSErrors(): Boolean {
    return this == 200005 ||
            this == 200006 ||
            this == 300005 ||
            this == 300006 ||
            this == 400005 ||
            this == 400006
}
