/*
 * Keeps the app-wide data-loss-prevention state and rules. A lazily created singleton holds the
 * current config, the component mode and a DLPInfo cache keyed by file path. Companion functions
 * rank security levels, decide whether the signed-in user may open an attachment, and convert
 * DLPInfo between two forms. When a file message is built, defaults in its cached entry are
 * stripped to null before it goes on the attachment; when read back, nulls are filled with the
 * lowest level, all device names and all server area names.
 */
package ak.im.modules.dlp

import ak.im.module.ChatMessage
import ak.im.module.CurrentDLPExtraInfo
import ak.im.module.DLPDevicesInfo
import ak.im.module.DLPLevelInfo
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.Log
import android.widget.ImageView
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import com.asim.protobuf.Akeychat
import ak.im.utils.gone
import ak.im.utils.visible
import ak.im.R

class DLPManger private constructor() {
    var mDLPConfigExtraInfo: CurrentDLPExtraInfo? = null

    var mGroupSimpleName: String = ""

    //目前组件的模式
    var mCurrentMode = DLPModeEnum.VIEW_MODE

    //键为文件路径
    val mDLPInfoMap = mutableMapOf<String, DLPInfo?>()

    companion object {

        val instance by lazy { InstanceHolder.INSTANCE }

        // List order is the ranking used by compareDLPLevel, from index 0 (lowest) to 3 (highest);
        // index 0 is also the default level for null.
        private val levelNames = listOf("NO_CONFIDENTIAL", "CONFIDENTIAL", "SECRET", "TOP_SECRET")

        private val topSecretInfo = DLPLevelInfo("绝密", "TOP_SECRET")
        private val secretInfo = DLPLevelInfo("机密", "SECRET")
        private val confidentialInfo = DLPLevelInfo("秘密", "CONFIDENTIAL")
        private val noConfidentialInfo = DLPLevelInfo("公开", "NO_CONFIDENTIAL")

        private val levelList =
            listOf(
                topSecretInfo,
                secretInfo,
                confidentialInfo,
                noConfidentialInfo
            )

        private val androidDevice = DLPDevicesInfo("Android", "Android")
        private val iosDevice = DLPDevicesInfo("iOS", "iOS")

        private val windowsDevice = DLPDevicesInfo("Windows", "Windows")
        private val macDevice = DLPDevicesInfo("macOS", "macOS")
        private val linuxDevice = DLPDevicesInfo("Linux", "Linux")

        private val devicesList =
            listOf(
                androidDevice,
                iosDevice,
                windowsDevice,
                macDevice,
                linuxDevice
            )

        // All device names in list order; a DLPInfo whose device list equals this exactly counts
        // as the default and is stored as null.
        private val deviceNames =
            devicesList.map {
                it.deviceName
            }

        // Fetched once, when the companion object initializes, and areaNames is mapped from it at
        // that same moment.
        private val serverAreas: List<Akeychat.ServerArea> = AccountManager2.getInstance().serverAreaList

        private val areaNames =
            serverAreas.map { it.areaName }

        /**
         * 比较成员的级别，user不低于file才合法
         * user 0 == file 0 ===> true
         * user 0 < file 1 ===> false
         * user 3 > file 2 ===> true
         */
        @JvmStatic
        fun compareDLPLevel(userLevel: String, fileLevel: String): Boolean {
            // Example: a user at SECRET (index 2) against a file at TOP_SECRET (index 3) gives 2
            // >= 3, so false.
            return levelNames.indexOf(userLevel) >= levelNames.indexOf(fileLevel)
        }

        /**
         * 生成消息的DLPInfo还是填充默认值wrapper
         */
        @JvmStatic
        fun getMsgDLPDetailsWrapper(chatMessage: ChatMessage): DLPInfo {
            val dlpInfo = chatMessage.attachment?.dlpInfo
            // A missing attachment or dlpInfo yields a fresh DLPInfo passed through the default
            // filling; an existing one is filled in place, so the message's own object changes.
            return transformDLPNullValue2Default(dlpInfo ?: DLPInfo())
        }

        @JvmStatic
        fun generateOneGenFileMsgExtra(chatMessage: ChatMessage, filePath: String) {

            val manger = instance
            // An absent key and a key mapped to null both fall through to the null-valued DLPInfo
            // below.
            val fileDlpInfo = manger.mDLPInfoMap[filePath]

            val attachment = chatMessage.attachment

            fileDlpInfo?.let {
                // Changes the cached object itself, so the map entry loses its defaults too.
                val dlpInfo = transformDLPDefaultValue2Null(it)
                attachment?.dlpInfo = dlpInfo
                // Returns from the whole function, skipping the fallback assignment.
                return
            }
            // The all-null form, which transformDLPNullValue2Default later fills with defaults.
            attachment?.dlpInfo = getNullValueDLPInfo()
            Log.i("DLPManger", "set DLPInfo in default")
        }



        @JvmStatic
        fun setUserDLPIcon(@NonNull imageView: ImageView, isShow: Boolean) {
            if (!isShow) {
                imageView.gone()
                return
            }
            val userDlpLevel: String = AccountManager2.getInstance().userDLPLevel
            imageView.visible()
            var ic_dlp_confidential = R.drawable.ic_dlp_confidential
            when (userDlpLevel) {
                levelNames[0] -> imageView.gone()
                levelNames[1] -> ic_dlp_confidential =
                    R.drawable.ic_dlp_confidential
                levelNames[2] -> ic_dlp_confidential = R.drawable.ic_dlp_secret
                levelNames[3] -> ic_dlp_confidential = R.drawable.ic_dlp_top
                else -> imageView.gone()
            }
            GlideImageManager.getInstance().loadImageFromResource(imageView, ic_dlp_confidential)

        }

        /**
         * 根据文件信息判断user能否查看该文件
         */
        @JvmStatic
        fun showDLPSourceFile(@Nullable chatMessage: ChatMessage?): Boolean {
            // No message, attachment or DLP info means nothing to enforce, so viewing is allowed.
            val dlpInfo = chatMessage?.attachment?.dlpInfo ?: return true
            return showDLPSourceByAttachment(dlpInfo)
        }

        /**
         * 根据文件信息判断user能否查看该文件
         */
        @JvmStatic
        fun showDLPSourceByAttachment(@Nullable dlpInfo: DLPInfo?): Boolean {
            // Checks run in order and the first failure returns false: level, then allowed user
            // names, then device, then area. A null or empty list skips its check. A null level
            // counts as the lowest, which any user level listed in levelNames meets.
            val info = dlpInfo ?: return true
            val userDLPLevel = AccountManager2.getInstance().userDLPLevel
            if (!compareDLPLevel(userDLPLevel, info.levelName ?: levelNames[0])) return false
            if (info.accessUserNameList?.isNotEmpty() == true) {
                if (!info.accessUserNameList!!.contains(UserManager.getInstance().userMe.name)) {
                    return false
                }
            }
            if (info.devicesNameList?.isNotEmpty() == true) {
                // This client matches device limits only by the fixed name Android, the same name
                // androidDevice uses.
                if (!info.devicesNameList!!.contains("Android")) {
                    return false
                }
            }
            var enterpriseID = AccountManager2.getInstance().server.area
            if (info.areaNameList?.isNotEmpty() == true) {
                // When a file is limited to areas and the server reports no area, no match is
                // possible, so access is refused.
                if(enterpriseID == null || enterpriseID.isEmpty()){
                    Log.e("DLPManger", "info?.enterpriseID is null or empty info is null ?= ${info == null}")
                    return false
                }
                if (!info.areaNameList!!.contains(enterpriseID)) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun setNullDLPInfo(filePathList: List<String>) {
            filePathList.forEach {
                instance.mDLPInfoMap[it] = null
            }
        }

        /**
         * 如果是默认值全部置空
         */
        @JvmStatic
        fun transformDLPDefaultValue2Null(dlpInfo: DLPInfo): DLPInfo {
            dlpInfo.levelName = if (levelNames[0] == dlpInfo.levelName) null else dlpInfo.levelName
            dlpInfo.devicesNameList = if (dlpInfo.devicesNameList == deviceNames) {
                null
            } else {
                dlpInfo.devicesNameList
            }
            dlpInfo.areaNameList = if (dlpInfo.areaNameList == areaNames) {
                null
            } else {
                dlpInfo.areaNameList
            }
            return dlpInfo
        }

        @JvmStatic
        fun getNullValueDLPInfo(): DLPInfo {
            return DLPInfo().apply {
                levelName = null
                devicesNameList = null
                areaNameList = null
                accessUserNameList = null
            }
        }

        /**
         * 如果有置空的地方，在返回值的地方用默认值填充
         */
        @JvmStatic
        fun transformDLPNullValue2Default(dlpInfo: DLPInfo): DLPInfo {
            dlpInfo.levelName = dlpInfo.levelName ?: levelNames[0]
            dlpInfo.devicesNameList = dlpInfo.devicesNameList ?: deviceNames
            dlpInfo.areaNameList = dlpInfo.areaNameList ?: areaNames
            return dlpInfo
        }

        fun getDlpDevicesList(): List<DLPDevicesInfo> {
            return devicesList
        }

        fun getDlpLevelList(): List<DLPLevelInfo> {
            return levelList
        }

        fun getServerAreaList():List<Akeychat.ServerArea>{
            return serverAreas
        }
    }

    /**
     * The holder creates the single instance on first access, and the companion's lazy instance
     * wraps that.
     */
    private object InstanceHolder {
        val INSTANCE = DLPManger()
    }
}
