/*
 * Shows the account's own profile fields and applies edits returned by the edit screens. refresh
 * reads every field from the current user and runs on create, on resume and when a PublicSetResult
 * arrives. Rows open edit screens for a result, using the field type as the request code.
 * onActivityResult clones the user, sets the one edited field in place, redraws, and posts a
 * UserRank with the clone and the field type. The organization and label rows open screens without
 * a result, so onResume's refresh is what shows their changes.
 */
package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ak.im.OrganizationEditPreActivity;
import ak.im.event.PublicSetResult;
import ak.im.event.UserRank;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.R;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusUtils;

/**
 * The account's own profile: avatar, nickname, signature, e-mail, region, departments and labels.
 * A row opens its edit screen; an edited field becomes the user me's at once and goes to the
 * server as a UserRank (the main screen sends it and answers with PublicSetResult, putting the old
 * user back on failure).
 */
public class ProfileActivity extends SlideBaseActivity {
    // Request codes are the field types of the edit screen (57 nickname, 58 signature, 26 e-mail);
    // 25 is the region picked on the province screen.
    private static final int TYPE_NICKNAME = 57;
    private static final int TYPE_SIGNATURE = 58;
    private static final int TYPE_EMAIL = 26;
    private static final int TYPE_REGION = 25;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Registered for PublicSetResult, so the view redraws once the server answer arrives;
        // onDestroy unregisters.
        EventBusUtils.register(this);
        findViewById(R.id.tv_title_back).setOnClickListener(v -> finish());
        findViewById(R.id.ll_nickname).setOnClickListener(v -> edit(TYPE_NICKNAME));
        findViewById(R.id.ll_signature).setOnClickListener(v -> edit(TYPE_SIGNATURE));
        findViewById(R.id.ll_email_address).setOnClickListener(v -> edit(TYPE_EMAIL));
        // The region screen gets the current region under "location" and answers under the same
        // key.
        findViewById(R.id.ll_address).setOnClickListener(v -> {
            Intent intent = new Intent(this, LocationProvinceActivity.class);
            User me = UserManager.getInstance().getUserMe();
            intent.putExtra("location", me == null ? null : me.getRegion());
            startActivityForResult(intent, TYPE_REGION);
        });
        findViewById(R.id.ll_user_org).setOnClickListener(v -> startActivity(new Intent(this, OrganizationEditPreActivity.class)));
        findViewById(R.id.ll_label_layout).setOnClickListener(v -> AkeyChatUtils.startLabelActivity(getIBaseActivity()));
        // onResume also runs right after onCreate, so the first draw happens twice; the onResume
        // call is what picks up edits made on other screens.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onDestroy() {
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    private void refresh() {
        User me = UserManager.getInstance().getUserMe();
        // With no current user there is nothing to show, so the screen closes.
        if (me == null) {
            finish();
            return;
        }
        GlideImageManager.getInstance().displayUserAvatar(me.getName(), (ImageView) findViewById(R.id.user_avatar_img));
        setValue(R.id.user_nickname_txt, me.getNickName());
        setValue(R.id.tv_signature, me.getRemark());
        setValue(R.id.user_email_address, me.getEmailAddress());
        setValue(R.id.user_location_txt, me.getRegion());
        setValue(R.id.user_org_txt, OrgDepartmentManger.getDetailOrgNameWithGroupDuty(me));
    }

    /**
     * A null or empty value shows the "not set" text instead of a blank.
     */
    private void setValue(int id, String value) {
        ((TextView) findViewById(id)).setText(TextUtils.isEmpty(value) ? getString(R.string.item_info_not_set) : value);
    }

    private void edit(int type) {
        Intent intent = new Intent(this, ModifyUserInfoActivity.class);
        // The field type goes in as the "user_jid" extra and also as the request code, so
        // onActivityResult knows which field came back.
        intent.putExtra("user_jid", type);
        startActivityForResult(intent, type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        User me = UserManager.getInstance().getUserMe();
        // A cancelled edit, a missing intent or no current user changes nothing and posts no
        // event.
        if (resultCode != RESULT_OK || data == null || me == null) {
            return;
        }
        // The clone is taken before the setter runs, so UserRank carries the pre-edit values while
        // the shared user object is changed in place.
        User old = me.clone();
        switch (requestCode) {
            case TYPE_NICKNAME:
                me.setNickName(data.getStringExtra("nickname"));
                break;
            case TYPE_SIGNATURE:
                me.setRemark(data.getStringExtra("remark"));
                break;
            case TYPE_EMAIL:
                me.setEmailAddress(data.getStringExtra("extra_default_content"));
                break;
            case TYPE_REGION:
                me.setRegion(data.getStringExtra("location"));
                break;
            default:
                // An unknown request code returns before refresh and the post, so no UserRank is
                // sent.
                return;
        }
        refresh();
        // Posted after refresh, so the new value is on screen before the server has answered.
        EventBus.getDefault().post(new UserRank(old, requestCode));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PublicSetResult event) {
        // Redraws from the current user whatever the answer was, so an old user put back after a
        // failure shows here.
        refresh();
    }
}
