/*
 * Opens the report web page when reporting is allowed and the activity's database initializes;
 * otherwise it shows an error alert whose button only dismisses it.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AccountManager2
import ak.im.utils.AkeyChatUtils
import ak.im.utils.ResourceUtils
import ak.im.R

class ReportCallback(private val reportable: Boolean,private val activity:AKeyLauncherActivity) : (AKeyLauncherActivity) -> Unit {
    override fun invoke(p1: AKeyLauncherActivity) {
        val openReportData = AccountManager2.getInstance().getOpenReportData()
        // Because && short-circuits, initDatabase is called only when reportable is true.
        if (reportable && activity.initDatabase())
            AkeyChatUtils.startWebActivityForReport(openReportData.url, activity)
        else
            activity.getIBaseActivity().showAlertDialog(
                ResourceUtils.getString(activity, R.string.lng_report_unkown_error),
                ResourceUtils.getString(activity, R.string.lng_report_alert_confirm), {
                    activity.getIBaseActivity().dismissAlertDialog()
                },
                true
            )
        // The stored report data is cleared on both branches, after its URL was read above.
        AccountManager2.getInstance().setOpenReportData(null, true)
    }
}
