/*
 * Holds an hour and minute for a picker row, shown zero-padded, so 9 and 30 give "09:30".
 */
package ak.im.module

import com.contrarywind.interfaces.IPickerViewData
import java.util.Locale

/*
关键字: <选择项><pickerview>
作用: 时刻选择项(每半小时一项), 显示为 "09:30".
* */
class HourPick : IPickerViewData {
    override fun getPickerViewText(): String {
        return String.format(Locale.ROOT, "%02d:%02d", hour, minute)
    }

    var hour = 0
    var minute = 0
}
