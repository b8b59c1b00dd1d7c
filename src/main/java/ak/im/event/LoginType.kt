/*
 * Keeps a mutable login-type string, and its static checks classify type strings by exact,
 * case-sensitive comparison.
 */
package ak.im.event

class LoginType(var loginType: String) {
    companion object {
        /**
         * Returns true only for the two auto-login strings; any other value, including an empty
         * one, gives false.
         */
        @JvmStatic
        fun isAutoLogin(type: String): Boolean {
            // 自动登录分为两种：1. 注册成功后自动登录;  2. 平时用户每次进APP自动登录
            return ("auto_login_after_sign_up" == type || "normal_auto_login" == type)
        }

        /**
         * A superset of isAutoLogin that adds two more accepted strings; for example,
         * "Manual_Login" fails because of its case.
         */
        @JvmStatic
        fun isBelongLoginType(type: String): Boolean {
            // 登录分为四种：
            // 1. 注册成功后自动登录;
            // 2. AnyOffice 登录界面登录
            // 3. manual_login 登录界面登录
            // 4. 平时用户每次进APP自动登录
            return ("auto_login_after_sign_up" == type ||
                    "AnyOffice" == type ||
                    "manual_login" == type ||
                    "normal_auto_login" == type)
        }
    }
}
