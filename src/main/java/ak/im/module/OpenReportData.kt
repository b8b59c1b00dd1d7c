/*
 * Fixed report details, plus a search flag and a check counter that start at false and zero.
 */
package ak.im.module

class OpenReportData(val serverId: String, val phone: String, val ccc: String, val url: String, val time: Long, var hadAutoSearch: Boolean = false, var checkTimes: Int = 0)
