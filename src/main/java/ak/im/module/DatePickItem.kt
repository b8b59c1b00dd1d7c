package ak.im.module

import android.content.Context
import com.contrarywind.interfaces.IPickerViewData
import java.util.Locale

/*
关键字: <选择项><pickerview>
作用: 年月选择项(month 从 0 开始, 与 Calendar 一致), 显示为 "2024-03".
* */
class DatePickItem : IPickerViewData {
    override fun getPickerViewText(): String {
        return String.format(Locale.ROOT, "%d-%02d", year, month + 1)
    }

    var year = 0
    var month = 0
    /** Stays 0: a Calendar set to day 0 of the next month lands on this month's last day. */
    var day = 0
    lateinit var context: Context
}
