/*
 * Maps the compile-time BuildConfig.FLAVOR string to per-flavor defaults: whether unstable
 * features are hidden, which login mode to start with, and the introduction, user agreement and
 * privacy page addresses. Every member sits in the companion as a function or computed getter with
 * no stored state, so each call just compares the flavor again. defaultLoginCategory is built on
 * defaultUseAkeyIDLogin and isFlavor. Each page getter tests the flavor against its own list and
 * falls back to a shared address for any flavor not named.
 */
package app.config

import ak.im.BuildConfig

/**
 * Holds no instance state; all behaviour lives in the companion below.
 */
class FlavorConfig {
    companion object {
        /**
         * Returns true for exactly six flavor names and false for all others. The comparison is
         * exact and case-sensitive, so a name that differs only in letter case falls through to
         * false.
         */
        @JvmStatic
         fun CantShowUnstable(): Boolean =
            BuildConfig.FLAVOR == "ansimixin" || BuildConfig.FLAVOR == "carrot" ||
                BuildConfig.FLAVOR == "boxtalk" || BuildConfig.FLAVOR == "zenchat" || BuildConfig.FLAVOR == "bonchat" ||
                BuildConfig.FLAVOR == "enterprise"
        //默认是否使用ID登录
        @JvmStatic
        fun defaultUseAkeyIDLogin(): Boolean = when (BuildConfig.FLAVOR) {
            "brit", "jwmx" -> true
            else -> false
        }
        //登录模式的默认值
        @JvmStatic
        val defaultLoginCategory: Int
            get() = if (!defaultUseAkeyIDLogin() && !isFlavor("sis")) 1 else 2

        //服务端标识服务器的单独说明
        @JvmStatic
        val defaultEnterpriseIntroduction: String
            get() =
                if (BuildConfig.FLAVOR == "carrot") "http://pages.example/serverid_carrot.html"
                else if (BuildConfig.FLAVOR == "chato") "http://pages.example/serverid_chato.html"
                else "http://pages.example/serverid_ent.html"

        //产品介绍网址
        @JvmStatic
        val defaultProductIntroduction: String
            get() = if (BuildConfig.FLAVOR == "beepchat")
                "http://pages-c.example/gnjs-android.html"
            else if (BuildConfig.FLAVOR == "carrot")
                "http://files.example/gnjs-android-carrot.html"
            else if (BuildConfig.FLAVOR == "chato")
                "http://pages.example/gnjs-chato-android.html"
            else if(BuildConfig.FLAVOR == "boxtalk")
                "http://pages.example/gnjs-boxtalk-android.html"
            else if(BuildConfig.FLAVOR == "sis")
                "http://pages.example/gnjs-sis-android.html"
            else
                "http://site.example/guide/features-android.html"

        //用户使用协议网址
        @JvmStatic
        val defaultUserAgreement: String
            get() = when {
                // Branches are tested top to bottom and the first match wins. Every flavor appears
                // in only one branch, so the order does not change the result.
                BuildConfig.FLAVOR == "anmitong" -> "http://pages.example/agreement_anmitong.html"
                BuildConfig.FLAVOR == "ansimixin" -> "http://pages.example/agreement_ansimixin.html"
                // Five flavors share one agreement page. A new flavor meant to share it must be
                // added to this or-chain, or it gets the default page.
                BuildConfig.FLAVOR == "anxintong"
                        || BuildConfig.FLAVOR == "calculatorH1"
                        || BuildConfig.FLAVOR == "calculatorH2"
                        || BuildConfig.FLAVOR == "anxintongBnH2"
                        || BuildConfig.FLAVOR == "calculator" -> "http://pages.example/agreement_anxintong.html"
                BuildConfig.FLAVOR == "beepchat" -> "http://pages.example/agreement_beepchat.html"
                // A few branches use https while most use http. Each address is returned exactly
                // as written.
                BuildConfig.FLAVOR == "carrot" -> "https://pages-b.example/agreement_carrot.html"
                BuildConfig.FLAVOR == "dunpaizuo" -> "http://pages.example/agreement_dunpaizuo.html"
                BuildConfig.FLAVOR == "kcollege" -> "http://pages.example/agreement_kcollege.html"
                // This branch returns the same address as the else branch. Deleting it would not
                // change the result for this flavor.
                BuildConfig.FLAVOR == "enterprise" ->"http://pages.example/agreement_ent.html"
                BuildConfig.FLAVOR == "gov" -> "http://pages.example/agreement_gov.html"
                BuildConfig.FLAVOR == "jct" -> "http://pages.example/agreement_jct.html"
                BuildConfig.FLAVOR == "mixuntong" -> "http://pages.example/agreement_mixuntong.html"
                BuildConfig.FLAVOR == "wxt" -> "http://pages.example/agreement_wxt.html"
                BuildConfig.FLAVOR == "brit" -> "http://pages.example/agreement_brit.html"
                BuildConfig.FLAVOR == "yiliantong" -> "http://pages.example/agreement_yiliantong.html"
                BuildConfig.FLAVOR == "mimotalk" -> "http://pages.example/agreement_mimotalk.html"
                BuildConfig.FLAVOR == "mdvee" -> "http://pages.example/agreement_MdVee.html"
                BuildConfig.FLAVOR == "teleme" -> "http://pages-d.example/agreement_teleme.html"
                BuildConfig.FLAVOR == "gzone" -> "http://pages.example/agreement_GZONE.html"
                BuildConfig.FLAVOR=="chato"->"http://pages.example/agreement_chato.html"
                BuildConfig.FLAVOR=="boxtalk"->"http://pages.example/agreement_boxtalk.html"
                BuildConfig.FLAVOR=="sis"->"http://pages.example/agreement_sis.html"
                // The last two branches point to hosts that no other branch here uses.
                BuildConfig.FLAVOR=="zenchat"->"https://pages-e.example/zenchat-agreement.html"
                BuildConfig.FLAVOR=="bonchat"->"https://pages-f.example/bonchat-tos.html"
                else -> "http://pages.example/agreement_ent.html"
            }

        //隐私政策网址
        @JvmStatic
        val defaultPrivacy: String
            get() = when {
                // Lists the same flavors in the same order as defaultUserAgreement. A flavor added
                // to only one of the two getters gets the shared default page in the other.
                BuildConfig.FLAVOR == "anmitong" -> "http://pages.example/anmitongyszc.html"
                BuildConfig.FLAVOR == "ansimixin" -> "http://pages.example/ansimixinyszc.html"
                // The same five-flavor group as in the agreement getter shares one privacy page
                // here.
                BuildConfig.FLAVOR == "anxintong"
                        || BuildConfig.FLAVOR == "calculatorH1"
                        || BuildConfig.FLAVOR == "calculatorH2"
                        || BuildConfig.FLAVOR == "anxintongBnH2"
                        || BuildConfig.FLAVOR == "calculator" -> "http://pages.example/anxintongyszc.html"
                BuildConfig.FLAVOR == "beepchat" -> "http://pages.example/beepchatyszc.html"
                BuildConfig.FLAVOR == "carrot" -> "https://pages-b.example/carrotyszc.html"
                BuildConfig.FLAVOR == "dunpaizuo" -> "http://pages.example/dunpaizuoyszc.html"
                BuildConfig.FLAVOR == "kcollege" -> "http://pages.example/kcollegeyszc.html"
                // As in the agreement getter, this branch matches the else default. Deleting it
                // would not change the result.
                BuildConfig.FLAVOR == "enterprise" ->"http://pages.example/enterpriseyszc.html"
                BuildConfig.FLAVOR == "gov" -> "http://pages.example/govyszc.html"
                BuildConfig.FLAVOR == "jct" -> "http://pages.example/jctyszc.html"
                BuildConfig.FLAVOR == "mixuntong" -> "http://pages.example/mixuntongyszc.html"
                BuildConfig.FLAVOR == "wxt" -> "http://pages.example/wxtyszc.html"
                BuildConfig.FLAVOR == "brit" -> "http://pages.example/brityszc.html"
                BuildConfig.FLAVOR == "yiliantong" -> "http://pages.example/yiliantongyszc.html"
                BuildConfig.FLAVOR == "mimotalk" -> "http://pages.example/mimotalkyszc.html"
                BuildConfig.FLAVOR == "mdvee" -> "http://pages.example/MdVeeyszc.html"
                BuildConfig.FLAVOR == "teleme" -> "http://pages-d.example/telemeyszc.html"
                BuildConfig.FLAVOR == "gzone" -> "http://pages.example/GZONEyszc.html"
                BuildConfig.FLAVOR=="chato"-> "http://pages.example/chatoyszc.html"
                BuildConfig.FLAVOR=="boxtalk"->"http://pages.example/boxtalkyszc.html"
                BuildConfig.FLAVOR=="sis"->"http://pages.example/sisyszc.html"
                BuildConfig.FLAVOR=="zenchat"->"https://pages-e.example/zenchat-privacy.html"
                BuildConfig.FLAVOR=="bonchat"->"https://pages-f.example/bonchat-privacy.html"
                else -> "http://pages.example/enterpriseyszc.html"
            }

        /**
         * Exact, case-sensitive equality with BuildConfig.FLAVOR. defaultLoginCategory relies on
         * it.
         */
        @JvmStatic
        fun isFlavor(flavorName: String) = flavorName == BuildConfig.FLAVOR

        /**
         * Ignores the flavor entirely.
         */
        @JvmStatic
        fun needHideRemote(): Boolean {
            // Returns false for every flavor.
            return false
        }

    }
}
