/*
 * Lets the user pick between full access and access limited to chosen users, with a presenter
 * deciding the mode and data and updating the screen through the DLPLimitView overrides. init sets
 * up the two radio blocks and a five-column grid of selected users before asking the presenter to
 * prepare data. The config handlers allow editing, while the show handlers hide the other block
 * and remove its click listener. The adapter's current user name list is handed to the presenter
 * when selecting users and on every pause.
 */
package ak.im.modules.dlp

import ak.im.module.User
import ak.im.ui.activity.SlideBaseActivity
import ak.im.ui.view.CustomTextView
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SelectedUserAdapter
import ak.im.utils.gone
import ak.im.utils.visible
import ak.im.R

/**
 * DLP limit setting screen: either full access, or access limited to a list of selected users.
 *
 * Clicking the full access block clears all selected users and switches to full access mode.
 */
class DLPLimitSettingActivity : SlideBaseActivity(), DLPLimitView {

  companion object {
    fun start(activity: Activity) {
      activity.startActivity(Intent(activity, DLPLimitSettingActivity::class.java))
    }
  }

  private var maxCount = Int.MAX_VALUE
  private val selectedUsers: MutableList<User> = ArrayList()
  /**
   * Created lazily on first use, which in init comes after maxCount is read from the presenter, so
   * the adapter gets that limit; touching adapter earlier would fix it at Int.MAX_VALUE.
   */
  private val adapter: SelectedUserAdapter by lazy {
    SelectedUserAdapter(
      this, selectedUsers, maxCount, true
    )
  }
  /**
   * Built with this activity as its view, so the presenter's callbacks land in the handle and
   * refresh overrides below.
   */
  private val presenter: DLPLimitPresenter by lazy { DLPLimitPresenterImpl.newInstance(this) }

  /**
   * Every activity result, including the one from the user selection screen, is forwarded to the
   * presenter unchanged.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    presenter.onActivityResult(requestCode, resultCode, data)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_dlp_limit_setting)
    init()
  }

  override fun onPause() {
    super.onPause()
    // Runs on each pause, so choosing full access, which empties the list, saves an empty list.
    presenter.saveData(adapter.currentUserNameList)
  }

  private fun init() {
    initView()

    // config block, no limit mode is default enabled
    findViewById<View>(R.id.mLayoutNoLimit).findViewById<CustomTextView>(R.id.tVTitle).text =
        ResourceUtils.getString(context, R.string.dlp_full_access)
    val iV = findViewById<View>(R.id.mLayoutNoLimit).findViewById<ImageView>(R.id.iVRadio)
    setRadioState(iV, true)

    // config block, limit mode is unchecked by default
    findViewById<View>(R.id.mLayoutLimit).findViewById<CustomTextView>(R.id.tVTitle).text =
        ResourceUtils.getString(context, R.string.dlp_access_user)
    val iV2 = findViewById<View>(R.id.mLayoutLimit).findViewById<ImageView>(R.id.iVRadio)
    setRadioState(iV2, false)

    // config data
    maxCount = presenter.getMaxCount()

    // config layout
    findViewById<View>(R.id.mLayoutLimit).setOnClickListener {
      // The limit block opens selection only while no user is picked; after that, users are added
      // through the grid's add item.
      if (adapter.currentUserNameList.size == 0) {
        presenter.startSelectUser(iBaseActivity, adapter.currentUserNameList)
      }
    }
    findViewById<View>(R.id.mLayoutNoLimit).setOnClickListener {
      // unlimited users mode.
      adapter.clearAllData()
      // Clearing first keeps the saved list empty in full access mode, and this call also hides
      // the grid.
      handleConfigModeFullAccess()
    }
    // Five users per row.
    val layoutManager = GridLayoutManager(this, 5)
    findViewById<RecyclerView>(R.id.mRVRadio).layoutManager = layoutManager
    findViewById<RecyclerView>(R.id.mRVRadio).adapter = adapter
    adapter.setAddClick {
      // limit to specific user mode.
      presenter.startSelectUser(iBaseActivity, adapter.currentUserNameList)
    }
    adapter.setDeleteClick {
      // The clicked view carries its User in the tag, and that user is removed from the adapter.
      val user = it.tag as User
      adapter.deleteItemByPosition(user)
    }

    // prepare data
    presenter.prepareData()
  }

  private fun initView() {
    findViewById<CustomTextView>(R.id.tv_title_back).text =
        ResourceUtils.getString(context, R.string.security_people)
    findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener { onBackPressed() }
  }

  /**
   * The grid shows only when at least one user is selected, for example hidden at 0 and shown at
   * 1.
   */
  private fun updateListVisibility() {
    if (adapter.currentUserNameList.size > 0) {
      findViewById<RecyclerView>(R.id.mRVRadio).visible()
    } else {
      findViewById<RecyclerView>(R.id.mRVRadio).gone()
    }
  }

  private fun setRadioState(iV: ImageView, isChecked: Boolean) {
    val drawable = ContextCompat.getDrawable(this, R.drawable.ic_user_selected)
    val drawable2 = ContextCompat.getDrawable(this, R.drawable.ic_user_unselect)
    // The selected icon marks the checked block and the unselected icon the other.
    iV.setImageDrawable(if (!isChecked) drawable2 else drawable)
  }

  override fun handleConfigModeFullAccess() {
    val iV = findViewById<View>(R.id.mLayoutNoLimit).findViewById<ImageView>(R.id.iVRadio)
    setRadioState(iV, true)
    val iV2 = findViewById<View>(R.id.mLayoutLimit).findViewById<ImageView>(R.id.iVRadio)
    setRadioState(iV2, false)
    findViewById<RecyclerView>(R.id.mRVRadio).gone()
  }

  override fun handleConfigModeLimitUser() {
    val iV = findViewById<View>(R.id.mLayoutNoLimit).findViewById<ImageView>(R.id.iVRadio)
    setRadioState(iV, false)
    val iV2 = findViewById<View>(R.id.mLayoutLimit).findViewById<ImageView>(R.id.iVRadio)
    setRadioState(iV2, true)
    // Editing is on, but the first user may not be deleted, so the list cannot be emptied through
    // the grid.
    adapter.editingMode = true
    adapter.forbiddenFirstBeDeleted = true
    adapter.notifyDataSetChanged()
    updateListVisibility()
  }

  override fun handleShowModeFullAccess() {
    val iV = findViewById<View>(R.id.mLayoutNoLimit).findViewById<ImageView>(R.id.iVRadio)
    setRadioState(iV, true)
    findViewById<CardView>(R.id.mCardViewLimit).gone()
    // With no listener the full access block becomes read only.
    findViewById<View>(R.id.mLayoutNoLimit).setOnClickListener(null)
  }

  override fun handleShowModeLimitUser() {
    findViewById<CardView>(R.id.mCardViewNoLimit).gone()
    val iV2 = findViewById<View>(R.id.mLayoutLimit).findViewById<ImageView>(R.id.iVRadio)
    setRadioState(iV2, true)
    // Removes the limit block's listener so it cannot start a new selection.
    findViewById<View>(R.id.mLayoutLimit).setOnClickListener(null)
    adapter.editingMode = false
  }

  override fun refreshSelectedUser(users: List<User>) {
    // New users are added to the shown list, then the grid is redrawn and its visibility
    // rechecked.
    adapter.addSomeUsers(users)
    adapter.notifyDataSetChanged()
    updateListVisibility()
  }
}
