/*
 * Picker item whose text is the localized "today" string when the shared current date matches
 * currentYear, currentMonth and day, and a formatted day otherwise; context must be set before the
 * text is requested.
 */
package ak.im.module

import ak.im.utils.DateUtils
import ak.im.utils.ResourceUtils
import android.content.Context
import com.contrarywind.interfaces.IPickerViewData
import ak.im.R

/*
关键字: <选择项><pickerview>
作用:为选择项添加辅助信息，当天显示为“今天”.
* */
class DayPickItem : IPickerViewData {
    override fun getPickerViewText(): String {
        return if (dateInt[0] == currentYear && dateInt[1] == currentMonth && dateInt[2] == day) {
            ResourceUtils.getString(context, R.string.today)
        } else ResourceUtils.getString(context, R.string.pick_day_format, day)
    }

    var day = 0
    lateinit var context: Context
    var currentYear = 0
    var currentMonth = 0

    companion object {
        /**
         * Computed once, when the class first loads, so "today" stays that date for the life of
         * the process.
         */
        val dateInt = DateUtils.getYearMonthDayHour(DateUtils.getRightTime())!!
    }
}
