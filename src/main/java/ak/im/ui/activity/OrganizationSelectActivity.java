/*
 * Shows an organization tree one level at a time and lets the user pick a node.
 * OrgQueryPresenterImpl loads a level and calls refreshViewAfterQuerySuccess, which builds the
 * adapter once and afterwards swaps its data. Tapping a row with children asks the presenter for
 * that level. Tapping a leaf, or ticking a checkbox and pressing the ensure button, goes through
 * confirmOrg. confirmOrg refuses virtual nodes, posts a ChooseDepartment or a typeDepartment
 * OrganizationEntry event depending on the purpose extra, and finishes.
 */
package ak.im.ui.activity;

import ak.im.event.ChooseDepartment;
import ak.im.event.OrganizationEntry;
import ak.im.module.OrganizationBean;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.ui.view.OrganizationSelectAdapter;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.presenter.OrgQueryPresenterImpl;

import app.presenter.view.OrganizationView;

import app.presenter.contract.OrgQueryPresenter;

import java.util.ArrayList;

public class OrganizationSelectActivity extends SlideBaseActivity implements OrganizationView {
    private RecyclerView orgRecyclerView;
    private OrganizationSelectAdapter orgAdapter;
    private String tag = "OrganizationSelectActivity";
    private OrgQueryPresenter queryPresenter;
    private TextView backButton;
    private View ensureLayout, emptyView;
    private TextView selectedOrgView;
    /**
     * choose_department makes confirmOrg post ChooseDepartment; any other value, including none,
     * posts an OrganizationEntry.
     */
    private String purpose;

    private void init() {
        Intent data = getIntent();
        if (data != null) {
            purpose = data.getStringExtra("purpose");
        }
        orgRecyclerView = (RecyclerView) findViewById(R.id.organization_recycler_view);
        ensureLayout = findViewById(R.id.select_ensure_layout);
        emptyView = findViewById(R.id.empty_view);
        selectedOrgView = (TextView) findViewById(R.id.selected_org_txt);
        backButton = (TextView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this::onBackClick);
        findViewById(R.id.back_root).setOnClickListener(this::onOrgBackClick);
        findViewById(R.id.ensure_choose_org).setOnClickListener(this::onEnsureClick);
        orgRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        queryPresenter = new OrgQueryPresenterImpl(this, this);
        // Starts with a null parent; onOrgItemClick later passes the tapped parent to go one level
        // down.
        queryPresenter.queryOrgs(null);
        applyTitleStyle();
    }

    private void showSelectedOrg(OrganizationBean org) {
        ensureLayout.setVisibility(View.VISIBLE);
        selectedOrgView.setText(org.getmDepartmentDisplayName());
    }

    private void hideEnsureLayout() {
        ensureLayout.setVisibility(View.GONE);
    }

    /**
     * Back handling is left to the presenter; finishActivity is the callback it can use to close
     * this screen.
     */
    private void onBackClick(View b) {
        queryPresenter.handleBack();
    }

    private void onOrgBackClick(View b) {
        queryPresenter.handleOrgBack();
    }

    /**
     * Does nothing until the first non-empty list has built the adapter, or while no row is
     * selected.
     */
    private void onEnsureClick(View b) {
        if (orgAdapter == null) {
            return;
        }
        OrganizationBean org = orgAdapter.getSelectedOrg();
        if (org == null) {
            return;
        }
        confirmOrg(org);
    }

    private void confirmOrg(OrganizationBean org) {
        // A null or virtual node is refused with a toast and the screen stays open.
        if (org == null) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.invalid_ip_org));
            return;
        }
        if (org.isVirtual()) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.forbidden_choose_org));
            return;
        }
        if ("choose_department".equals(purpose)) {
            EventBusUtils.sendEvent(new ChooseDepartment(org));
        } else {
            OrganizationEntry entry = new OrganizationEntry(org, null);
            entry.level = OrganizationEntry.typeDepartment;
            EventBusUtils.sendEvent(entry);
        }
        finish();
    }

    private void onOrgItemClick(View v) {
        Object o = v.getTag();
        if (o instanceof OrganizationBean) {
            OrganizationBean org = (OrganizationBean) o;
            //如果有下级节点
            if (org.getChildIds().size() > 0) {//有下级
                queryPresenter.queryOrgs(org);
            } else {
                confirmOrg(org);
            }
        }
    }

    private void onCheckboxClick(View v) {
        Object o = v.getTag();
        if (!(o instanceof OrganizationBean)) {
            Log.w(tag, "o is not org ");
            return;
        }
        int position = (int) v.getTag(R.id.checkbox_img);//直接获取与当前绑定的数据原始的item.position
        // Flips the selection state of that row. Selecting shows the ensure bar with the node's
        // display name, and deselecting hides it.
        boolean isSelected = !orgAdapter.isSelected(position);
        orgAdapter.setSelected(position, isSelected);
        if (isSelected) {
            showSelectedOrg((OrganizationBean) o);
        } else {
            hideEnsureLayout();
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_select_layout);
        init();
    }

    @Override
    protected void onDestroy() {
        queryPresenter.destroy();
        super.onDestroy();
    }

    @Override
    public void refreshViewAfterQuerySuccess(ArrayList<OrganizationBean> orgs) {
        // The progress dialog is dismissed on both success and failure.
        getIBaseActivity().dismissPGDialog();
        if (orgs == null) {
            Log.w(tag, "illegal list");
            return;
        }
        for (OrganizationBean org : orgs) {
            Log.i(tag, "org name:" + org.getDisplayName() + ",priority:" + org.getmPriority());
        }
        // An empty level replaces the list with emptyView and returns before the adapter is
        // touched, so it keeps its previous data.
        if (orgs.size() == 0) {
            orgRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        orgRecyclerView.setVisibility(View.VISIBLE);
        // The adapter and its two listeners are created on the first non-empty result; later
        // results replace its data and redraw every row.
        if (orgAdapter == null) {
            orgAdapter = new OrganizationSelectAdapter(orgs, this, 0);
            orgAdapter.setmItemClickListener(this::onOrgItemClick);
            orgAdapter.setCheckBoxListener(this::onCheckboxClick);
            orgRecyclerView.setAdapter(orgAdapter);
        } else {
            orgAdapter.setData(orgs);
            orgAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshViewAfterQueryFailed() {
        getIBaseActivity().dismissPGDialog();
    }

    private void applyTitleStyle() {
        // Applied once from init. This screen registers no status receiver, so the style is not
        // refreshed afterwards.
        View titleLayout = this.findViewById(R.id.title_layout);
        View backRootView = this.findViewById(R.id.back_root);
        if(AKeyManager.isSecurity()){
            titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
            backRootView.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
            backRootView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
}
