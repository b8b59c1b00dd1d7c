package ak.im.modules.launch

/** What the launcher shows: the saved account, an automatic login, the login form, or an error. */
enum class LaunchModeEnum {
    HAS_INFO, AUTO_LOGIN, NORMAL_LOGIN, NORMAL_ERROR
}
