/*
 * Lays out workspace application categories as a vertical list, where each row has a title and its
 * own nested grid of apps. Each category row creates its inner AppListAdapter and a 4-column
 * GridLayoutManager once, when the row is created. Binding then gives that inner adapter the
 * category and the shared app click listener, and sets the grid to the category's column count.
 * The inner adapter shows every app of the category, or at most 8 when the category is folded up,
 * and sizes each logo by whether the app is a local unconfigured one.
 */
package app.adapter

import ak.im.module.AKExternalApp
import ak.im.module.AKWorkspaceApplicationCategory
import ak.im.R
import ak.im.sdk.manager.GlideImageManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ak.im.utils.ViewUtils

class WorkspaceCategoryAdapter(context: Context, catList: ArrayList<AKWorkspaceApplicationCategory>) : RecyclerView.Adapter<WorkspaceCategoryAdapter.CategoryViewHolder>() {
    private val inflater: LayoutInflater
    /**
     * Holds the constructor's list by reference, so refresh clears and refills that same list.
     */
    private val categories: ArrayList<AKWorkspaceApplicationCategory>
    /**
     * Passed down to each inner app grid on bind; a listener set later only reaches rows bound
     * after that.
     */
    private var clickListener: View.OnClickListener?
    var mClickListener: View.OnClickListener?
        get() = clickListener
        set(value) {
            clickListener = value
        }

    override fun getItemCount(): Int {
        return categories.size
    }

    /**
     * Finds the row by equality with cat and redraws only that row.
     */
    fun notifyItemChanged(cat: AKWorkspaceApplicationCategory) {
        notifyItemChanged(categories.indexOf(cat))
    }

    fun refresh(catList: ArrayList<AKWorkspaceApplicationCategory>) {
        categories.clear()
        categories.addAll(catList)
        notifyDataSetChanged()
    }

    fun setClickListener(mClickListener: View.OnClickListener) {
        this.clickListener = mClickListener
    }

    /**
     * The inner adapter and layout manager already exist from CategoryViewHolder, so binding only
     * swaps their data and column count; the type checks skip either one if it has been replaced.
     */
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.title.text = category.name
        val adapter = holder.apps.adapter
        if (adapter is AppListAdapter) {
            adapter.refresh(category)
            adapter.appClickListener = clickListener
        }
        val layoutManager = holder.apps.layoutManager
        if (layoutManager is GridLayoutManager) {
            layoutManager.spanCount = category.getDefaultColumn()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = inflater.inflate(R.layout.workspace_item, parent, false)
        return CategoryViewHolder(view)
    }

    open class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView
        var foldUp: TextView
        var apps: RecyclerView

        init {
            title = itemView.findViewById(R.id.tv_title)
            foldUp = itemView.findViewById(R.id.tv_arrow)
            apps = itemView.findViewById(R.id.mRVApprovalNotification)
            // Created with an empty list; the real apps arrive when the outer adapter binds this
            // row.
            val appListAdapter = AppListAdapter(itemView.context, ArrayList())
            apps.adapter = appListAdapter
            apps.layoutManager = GridLayoutManager(itemView.context, 4)
        }
    }

    internal open class AppViewHolder(var iView: View) : RecyclerView.ViewHolder(iView) {
        var name: TextView
        var logo: ImageView

        init {
            name = iView.findViewById(R.id.tv_name)
            logo = iView.findViewById(R.id.iv_app_logo)
        }
        /**
         * Read after the init block has found logo, so it records the size inflated from the
         * layout; a recycled holder can get that size back after being shrunk to 32dp.
         */
        val logoWidth: Int = logo.layoutParams.width
        val logoHeight: Int = logo.layoutParams.height
    }

    internal open class AppListAdapter(private val context: Context, catList: ArrayList<AKExternalApp>) :
        RecyclerView.Adapter<AppViewHolder>() {
        private val inflater: LayoutInflater
        private val apps: ArrayList<AKExternalApp>
        /**
         * Set only by refresh(cat); getItemCount reads its fold state, so that overload must run
         * before the grid asks for its item count.
         */
        private var selectedCategory: AKWorkspaceApplicationCategory? = null
        var appClickListener: View.OnClickListener? = null

        /**
         * Folded categories show at most 8 apps: 11 apps folded gives 8 rows, and 5 apps gives 5.
         */
        override fun getItemCount(): Int {
            if (!selectedCategory!!.isFoldUp) {
                return apps.size
            }
            return Math.min(8, apps.size)
        }

        /**
         * Replaces the apps without touching selectedCategory.
         */
        fun refresh(appList: List<AKExternalApp>) {
            apps.clear()
            apps.addAll(appList)
            notifyDataSetChanged()
        }

        fun setIcon(app: AKExternalApp, holder: AppViewHolder) {
            // App type 2 shows the channel placeholder, 3 the bot placeholder
            GlideImageManager.getInstance().displayImage(app.iconUrl, when (app.appType) {
                2 -> R.drawable.ic_default_channel
                3 -> R.drawable.ic_default_bot
                else -> R.drawable.ic_default_app
            }, holder.logo)
        }

        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
            val app = apps[position]
            holder.name.text = app.name
            holder.iView.tag = app
            holder.iView.setOnClickListener(appClickListener)
            // Local apps that are not yet configured show a bundled icon at a fixed 32dp; all
            // other apps get the logo's original size back, because holders are recycled between
            // both kinds.
            if (app.isLocalApp && !app.isConfigured) {
                val lp = holder.logo.layoutParams
                lp.width = ViewUtils.dp2px(32f, context)
                lp.height = ViewUtils.dp2px(32f, context)
                holder.logo.layoutParams = lp
                GlideImageManager.getInstance().displayResourceImage(holder.logo, app.iconRes)
            } else {
                val lp = holder.logo.layoutParams
                lp.width = holder.logoWidth
                lp.height = holder.logoHeight
                holder.logo.layoutParams = lp
                setIcon(app, holder)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            val view = inflater.inflate(R.layout.workspace_app_item, parent, false)
            return AppViewHolder(view)
        }

        fun refresh(cat: AKWorkspaceApplicationCategory) {
            selectedCategory = cat
            apps.clear()
            apps.addAll(cat.apps)
            notifyDataSetChanged()
        }

        /**
         * Runs after the property declarations above and fills the vals declared without
         * initializers; apps keeps the caller's list itself, not a copy.
         */
        init {
            inflater = LayoutInflater.from(context)
            this.apps = catList
        }
    }

    /**
     * Sets the fields declared without initializers; the listener starts as null until
     * mClickListener or setClickListener supplies one.
     */
    init {
        inflater = LayoutInflater.from(context)
        categories = catList
        clickListener = null
    }
}
