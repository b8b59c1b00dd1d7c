/*
 * Shows the options of one select-type workflow field as a list and returns the tapped option to
 * the caller. The workflow and field ids arrive as intent extras, and a missing extra becomes an
 * empty string. The activity closes at once if WorkflowManager finds no field for those ids.
 * Picking an item finishes with RESULT_OK and the chosen value under
 * ActionConstants.selectedValueKey.
 */
package ak.im.ui.activity

import app.adapter.TextListAdapter

import ak.im.module.SelectField
import ak.im.sdk.manager.WorkflowManager
import ak.im.ui.view.RecyclerViewItemDecoration

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ak.im.res.ActionConstants
import ak.im.R

class WorkflowSelectActivity : SlideBaseActivity() {
    private lateinit var mRecyclerView: RecyclerView
    private var titleView: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before super.onCreate and setContentView, or the window
        // rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workflow_select)
        titleView = find(this, R.id.tv_title_back) as TextView
        titleView?.setOnClickListener { onBackClicked(this@WorkflowSelectActivity, it) }
        mRecyclerView = find(this, R.id.rv) as RecyclerView
        val workflowId = intent.getStringExtra(ActionConstants.passWorkflowId) ?: ""
        val baseId = intent.getStringExtra(ActionConstants.passBaseId) ?: ""
        val field = WorkflowManager.getInstance().getBaseFieldByWorkflowIdAndFieldId(workflowId, baseId)
                ?: let {
                    finish()
                    return
                }
        titleView?.text = field.name
        // The field is cast to SelectField, and its values fill the list. The adapter hands back
        // the tapped item's view.
        val adapter = TextListAdapter(this, (field as SelectField).values) { onItemSelected(this@WorkflowSelectActivity, it) }
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.addItemDecoration(RecyclerViewItemDecoration(this, RecyclerViewItemDecoration.Builder.defaultZeroMarginBuilder().build()).apply {
            optionEnabled = true
        })
        mRecyclerView.adapter = adapter
    }

    companion object {
        private fun onBackClicked(owner: WorkflowSelectActivity, view: View) {
            owner.finish()
        }

        private fun onItemSelected(owner: WorkflowSelectActivity, view: View) {
            val intent = Intent()
            // The chosen value is read from the item view's tag, so the adapter must store each
            // value string there.
            intent.putExtra(ActionConstants.selectedValueKey, view.tag as String)
            owner.setResult(RESULT_OK, intent)
            owner.finish()
        }
    }
}
