/*
 * Lets the current user edit their organization, department text and duty, then reports the result
 * as an EventBus OrganizationEntry event and closes. init fills the fields from the current user
 * and wires the inputs. It also registers this activity on EventBus and asks the server for
 * organizations to decide whether the organization row is shown. Tapping the organization opens
 * OrganizationSelectActivity, whose typeDepartment event arrives in onEventMainThread and replaces
 * orgId and the shown name. Confirm checks field lengths, then either stores the values in shared
 * preferences or sends them to the server, depending on the purpose extra.
 */
package ak.im.ui.activity;

import ak.im.event.OrganizationEntry;
import ak.im.module.AKStrException;
import ak.im.module.IQException;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.res.ActionConstants;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.asim.protobuf.Akeychat;

import com.jakewharton.rxbinding2.view.RxView;

import ak.im.listener.SoftKeyboardListener;

import io.reactivex.schedulers.Schedulers;

import ak.im.net.ApiObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrganizationEditActivity extends SlideBaseActivity {
    private TextView titleBackView=null;
    private Button confirmButton=null;
    private TextView orgNameView=null;
    private EditText departmentEdit=null;
    private EditText dutyEdit=null;
    /**
     * Department id sent under key 20; it comes from the user's department number or from a
     * typeDepartment event. If it is null or empty, the set_department confirm closes the screen
     * as cancelled.
     */
    private String orgId;
    private String orgDetailName;
    /**
     * Department text preloaded from the user in the set_department branch; it is applied to
     * departmentEdit again after the duty is filled.
     */
    private String group;
    /**
     * Value of the purpose extra. set_department loads the current values and saves them to the
     * server, and select_department_for_signup saves them locally. Any other value makes confirm
     * do nothing after its length checks.
     */
    private String purpose;
    private SharedPreferences preferences;
    TextView jctHintView;
    /**
     * Set to 1 when the department field is touched and to 2 when the duty field is touched.
     */
    int touchMode=0;
    private TextView orgSelectHint;

    @SuppressLint({"CheckResult","ClickableViewAccessibility"})
    protected void init(){
        this.titleBackView=(TextView)this.findViewById(R.id.tv_title_back);
        this.orgNameView=(TextView)this.findViewById(R.id.select_organization_txt);
        orgSelectHint = (TextView)findViewById(R.id.tv_select_organization_hint);
        // Private preferences file simple_data; the signup branch of onConfirmClick writes the
        // chosen organization name, its id and the department text into it.
        this.preferences=this.getSharedPreferences("simple_data",MODE_PRIVATE);
        Intent intent=getIntent();
        if(null!=intent){
            purpose=intent.getStringExtra("purpose");
        }
        // Closing the soft keyboard hides jctHintView.
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {
            @Override
            public void softKeyboardOpen() {

            }

            @Override
            public void softKeyboardClose() {
                jctHintView.setVisibility(View.GONE);
            }
        });
        jctHintView=(TextView)this.findViewById(R.id.tv_jct_hint);
        departmentEdit=(EditText)this.findViewById(R.id.department_txt);
        // Touching or typing in either field hides jctHintView. Returning false lets the EditText
        // still handle the touch for focus and cursor placement.
        departmentEdit.setOnTouchListener((v, event) -> {
                touchMode=1;
                hideHint();
                return false;
        });
        departmentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hideHint();

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hideHint();

            }

            @Override
            public void afterTextChanged(Editable s) {
                hideHint();

            }
        });
        dutyEdit=(EditText)this.findViewById(R.id.duty_txt);
        dutyEdit.setOnTouchListener((v, event) -> {
                touchMode=2;
                hideHint();
                return false;
        });
        dutyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hideHint();

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hideHint();

            }

            @Override
            public void afterTextChanged(Editable s) {
                hideHint();

            }
        });
        User me;
        // For set_department the form starts from the current user's values. The numeric
        // department is turned into a string id, so 42 becomes "42", and the group text goes into
        // the field with the cursor placed after its last character.
        if(!TextUtils.isEmpty(purpose)&&"set_department".equals(purpose)) {
            me= UserManager.getInstance().getUserMe();
            if(me!=null) {
                String orgName=me.getDetailOrgName();
                String g=me.getmGroup();
                String orgIdTmp=""+me.getmDepartment();
                this.orgId=orgIdTmp;
                orgNameView.setText(orgName);
                this.orgDetailName= orgName;
                this.group=g;
                if(!TextUtils.isEmpty(g)) {
                    departmentEdit.setText(g);
                    departmentEdit.setSelection(g.length());
                }
            }
        }else{
            if(!TextUtils.isEmpty(orgDetailName)) {
                orgNameView.setText(orgDetailName);
            }
        }
        // Duty is prefilled for every purpose, not only for set_department.
        me= UserManager.getInstance().getUserMe();
        if(me!=null) {
            String duty= me.getDuty();
            dutyEdit.setText(duty);
        }
        orgNameView.setOnClickListener(this::openOrgSelect);
        // Only the set_department branch above assigns group, so for other purposes this block is
        // skipped.
        if(!TextUtils.isEmpty(group)) {
            departmentEdit.setText(group);
            departmentEdit.setSelection(group.length());
        }
        this.confirmButton =(Button)this.findViewById(R.id.input_cfm_btn);
        this.titleBackView.setOnClickListener(this::cancelEdit);

        // throttleFirst drops any tap that comes within 1000 ms of an accepted one, so a quick
        // double tap runs onConfirmClick once.
        RxView.clicks(confirmButton).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(this::onConfirmClick);

        //注册监听选择部门的响应
        EventBus.getDefault().register(this);

        // When hideOrg is true, the organization row and its label stay hidden. Otherwise they are
        // shown at once and hidden again if the server returns an empty or null list.
        if (OrgDepartmentManger.hideOrg()) {
            orgNameView.setVisibility(View.GONE);
            orgSelectHint.setVisibility(View.GONE);
        } else {
            orgNameView.setVisibility(View.VISIBLE);
            orgSelectHint.setVisibility(View.VISIBLE);
            EnterpriseManager enterpriseManager = EnterpriseManager.getInstance();
            // The query runs on the io scheduler, and its result is applied on the main thread
            // because it changes view visibility. An error only prints the stack trace and leaves
            // the row visible.
            enterpriseManager.queryOrganizationFromServer()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<ArrayList<OrganizationBean>>() {
                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onNext(ArrayList<OrganizationBean> orgList) {
                            if (orgList != null && orgList.size() > 0) {
                                orgNameView.setVisibility(View.VISIBLE);
                                orgSelectHint.setVisibility(View.VISIBLE);
                            } else {
                                orgNameView.setVisibility(View.GONE);
                                orgSelectHint.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    /**
     * 跳转到选择机构页面
     * @param v 界面view
     */
    private void openOrgSelect(View v){
        // No purpose extra is passed, so the select screen answers with a typeDepartment
        // OrganizationEntry over EventBus, which onEventMainThread handles. onActivityResult is
        // not used.
        Intent intent=new Intent(this,OrganizationSelectActivity.class);
        this.startActivity(intent);
    }

    /**
     * 取消编辑返回
     * @param v 触发的view
     */
    private void cancelEdit(View v){
        // Closes with RESULT_CANCELED and an empty intent; the edited values are dropped.
        Intent data=new Intent();
        this.setResult(RESULT_CANCELED, data);
        this.finish();
    }

    /**
     * Trims department and duty and rejects either one when it is longer than 48 characters, with
     * a toast that shows the actual length. For example, a 50-character department shows the
     * message formatted with 50 and keeps the screen open. The organization name is taken as
     * shown, without trimming.
     */
    private void onConfirmClick(Object o) throws Exception {
        String orgNameString=orgNameView.getText().toString();
        String department=departmentEdit.getText().toString().trim();
        String duty=dutyEdit.getText().toString().trim();

        if (!TextUtils.isEmpty(department) && department.length() >48) {
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.org_txt_size_nothing), department.length()));
            return;
        }
        if (!TextUtils.isEmpty(duty) && duty.length() >48) {
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.duty_txt_size_nothing), duty.length()));
            return;
        }

        if("select_department_for_signup".equals(purpose)){
            // Stores the organization name, its id and the department text under three keys; apply
            // writes asynchronously.
            preferences.edit().putString("simple_data_app_org_key",orgNameString).apply();
            preferences.edit().putString("simple_data_app_org_id_key",orgId).apply();
            preferences.edit().putString("simple_data_department_key",department).apply();
            finishWithOrg(orgNameString, department, duty);
        }else if("set_department".equals(purpose)){
            // With no organization id there is no department to send, so the screen closes as
            // cancelled.
            if(StringUtils.isEmptyString(orgId)){
                Intent data=new Intent();
                setResult(RESULT_CANCELED,data);
                finish();
                return;
            }
            // 20: department id, 21: group, 22: duty
            Map<Integer, Object> param = new HashMap<>();
            param.put(20, Long.parseLong(orgId));
            param.put(21, department);
            param.put(22, duty);
            // The progress dialog is dismissed in onError, in onComplete, or in onDestroy if the
            // screen goes away first.
            getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.updating_org_info));
            UserManager.getInstance().updateUserPublicInfoWithRX(param)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<Akeychat.UserPublicSetResponse>() {
                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                e.printStackTrace();
                            }

                            // IQException goes to the shared handler, and AKStrException shows its
                            // des text as a toast; any other error is only logged. The screen
                            // stays open after any error.
                            if (e instanceof IQException) {
                                AkeyChatUtils.handleIQException((IQException) e);
                            } else if (e instanceof AKStrException) {
                                getIBaseActivity().showToast(((AKStrException) e).des);
                            }
                            Log.w("OrganizationEditActivity","update org info failed");
                            getIBaseActivity().dismissPGDialog();

                        }

                        @Override
                        public void onComplete() {
                            getIBaseActivity().dismissPGDialog();
                        }

                        @Override
                        public void onNext(Akeychat.UserPublicSetResponse response) {
                            // Finishes only on a non-null response, using the strings read at the
                            // moment of the click.
                            if (response != null)
                                finishWithOrg(orgNameString, department, duty);
                        }
                    });
        }
    }

    /**
     * Builds the outgoing entry. mDepartment holds the organization name, mGroup the department
     * text and mId the current orgId, and duty travels beside the bean. The level is typeStaff,
     * and onEventMainThread here ignores every level except typeDepartment.
     */
    private void finishWithOrg(String orgNameString, String department, String duty) {
        OrganizationBean ob=new OrganizationBean();
        ob.mDepartment = orgNameString;
        ob.mId = this.orgId;
        ob.mGroup = department;
        OrganizationEntry orgEntry = new OrganizationEntry(ob, duty);
        orgEntry.level = OrganizationEntry.typeStaff;
        EventBusUtils.sendEvent(orgEntry);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Sets the cancelled result before the default back handling finishes the activity.
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();

    }

    @Override
    protected  void onCreate(Bundle bundle){
        // requestWindowFeature has to run before the content view is set, so it comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(R.layout.organization_edit_layout);
        this.init();
    }

    @Override
    protected void onDestroy(){
        // Pairs with the register call in init; without it EventBus would keep a reference to this
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        getIBaseActivity().dismissPGDialog();
        super.onDestroy();
    }

    /**
     * 接收EventBus发布的更新组织机构消息的处理
     * @param entry 组织机构条目
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OrganizationEntry entry){
        // Accepts only typeDepartment entries that carry a bean, such as the one
        // OrganizationSelectActivity posts. It replaces orgId and shows the bean's detail name,
        // and leaves the department and duty fields untouched.
        OrganizationBean ob= entry.organization;
        if(null==ob){
            Log.w("OrganizationEditActivity","illegal org bean");
            return ;
        }
        if(entry.level!= OrganizationEntry.typeDepartment){
            Log.w("OrganizationEditActivity","not my event");
            return ;
        }
        this.orgId = ob.mId;
        this.orgNameView.setText(ob.getDetailOrgName());
    }

        /**
         * Registered in onResume and unregistered in onPause, so status broadcasts restyle the
         * title only while the screen is in front.
         */
        private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent){
                    String action = intent.getAction();
                    if (ActionConstants.statusUpdateAction.equals(action)) {
                        refreshTitleStyle();
                    }
                }
            };
        /**
         * Picks the secure or normal title colour and back-button selector according to
         * AKeyManager.isSecurity.
         */
        private void refreshTitleStyle() {
            View titleLayout = this.findViewById(R.id.main_head);
            if(AKeyManager.isSecurity()){
                titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
                titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            }else{
                titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
                titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            }
        }


    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(this.actionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionConstants.statusUpdateAction);
        AkeyChatUtils.registerNewReceiver(this,actionReceiver, intentFilter);
        // Restyles at once, because broadcasts sent while the screen was paused were not received.
        refreshTitleStyle();
    }

    private void hideHint() {
        jctHintView.setVisibility(View.GONE);
    }
}
