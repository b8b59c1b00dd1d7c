/*
 * Shows the signed-in user's departments in a recycler list. The list appears only when
 * OrgDepartmentManger returns a non-empty detail list for that user. Tapping a row opens the
 * department-and-duty editor; the delete action does nothing here.
 */
package ak.im

import app.adapter.OrgDepAdapter

import ak.im.module.User
import ak.im.modules.display_name.OrgDepartmentManger
import ak.im.sdk.manager.UserManager
import ak.im.utils.AkeyChatUtils
import ak.im.ui.activity.SlideBaseActivity

import android.os.Bundle
import android.view.View
import android.view.Window

import androidx.recyclerview.widget.RecyclerView

class OrganizationEditPreActivity : SlideBaseActivity() {

    private var user: User? = null

    private fun init() {
        user = UserManager.getInstance().userMe
        val mddos = OrgDepartmentManger.getDetailOrgNameWithGroupDuty(user)
        // For a null or empty result no adapter is set, and the list stays blank.
        if (mddos != null && !mddos.isEmpty()) {
            val orgDepAdapter = OrgDepAdapter(this, true)
            // The emptiness check uses the derived detail list, but the rows come from the user's
            // newGroup.
            orgDepAdapter.addData(user?.newGroup)
            orgDepAdapter.onViewClickListener = OrgDepViewClickListener()
            findViewById<RecyclerView>(R.id.rv_pre_org_dep).setAdapter(orgDepAdapter)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_organization_edit_pre)
        init()
    }

    /** A department row opens the department and duty editor for the current user. */
    inner class OrgDepViewClickListener : OrgDepAdapter.OnItemActionListener {
        override fun itemClick(view: View) {
            AkeyChatUtils.startOrgEditActivity("set_department", this@OrganizationEditPreActivity)
        }

        override fun deleteClick(view: View) {
        }
    }
}
