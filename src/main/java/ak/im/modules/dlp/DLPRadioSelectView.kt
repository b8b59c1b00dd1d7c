/*
 * View contract for a DLP radio-selection page: on top of SelectableView it exposes the hosting
 * activity and context, the page type, a title setter and the single and multiple selected
 * indexes.
 */
package ak.im.modules.dlp

import ak.im.ui.activity.IBaseActivity
import ak.im.ui.adapter.BaseSelectableAdapterAbs
import android.content.Context
import app.presenter.view.SelectableView

interface DLPRadioSelectView :SelectableView{
	val baseActivity: IBaseActivity
	fun setTitleText(title:String)
	val context: Context
	val multiResult: MutableList<Int>
	val selectablePageType: String
	val singleResult: Int

	override fun initRadioRV(mode: BaseSelectableAdapterAbs.SelectMode, items: MutableList<String>, selectedResults: MutableList<Int>)

}
