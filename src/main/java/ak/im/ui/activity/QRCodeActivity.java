/*
 * Shows a QR code for the user, group, channel, bot or server entry picked by the "type" extra,
 * with its avatar, name and ID, and lets the viewer save it to the gallery, share it, or copy the
 * ID. onCreate registers a broadcast receiver and EventBus, then init reads the extras, sets the
 * title and avatar, and calls startGenerateQRCode. That loads the avatar and calls generateQRCode,
 * which fetches the bitmap on an io thread, stores it in qrBitmap and posts QRCodeGeneratedEvent;
 * the main-thread subscriber then puts it on screen. onResume calls refreshView to fill the name
 * and ID. Save and share both go through checkStoragePermission and read the shared qrBitmap,
 * which onDestroy recycles.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.EnterpriseInfo;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.QRCodeUtil;
import ak.im.utils.ResourceUtils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ak.im.utils.Md5Util;

import com.bumptech.glide.request.RequestOptions;
import com.tbruyelle.rxpermissions2.RxPermissions;

import ak.im.event.GroupEvent;
import ak.im.event.QRCodeGeneratedEvent;

import com.bumptech.glide.Glide;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.jvm.functions.Function1;

import ak.im.net.ApiObserver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ak.im.res.ActionConstants;
import ak.im.R;
import ak.im.res.DrawableRes2;

import ak.im.utils.ToastUtils;

import java.io.File;

/**
 * 扫码用户显示二维码页面
 */
public class QRCodeActivity extends SlideBaseActivity {
    private ImageView avatarView;
    private TextView nickNameView;
    private TextView aliasView;
    private ImageView qrCodeView;
    /**
     * Set only by the generateQRCode callbacks on the main thread; stays null until generation
     * finishes, and while it is null saving does nothing.
     */
    private Bitmap qrBitmap;
    private TextView titleView;

    /**
     * Expected values are "userinfo", "groupinfo", "channelinfo", "botinfo" and "server"; for any
     * other value refreshView logs and returns without filling the texts.
     */
    private String type;
    /**
     * Used only to name the gallery file, and preferred over targetName when it is not empty.
     */
    private String info = null;
    /**
     * Comes from the "name" extra and feeds the QR content and the group, channel and bot lookups.
     * Its MD5 names the cached share file.
     */
    private String targetName;
    /**
     * Assigned only when startGenerateQRCode finds no avatar URL.
     */
    private Group group;
    /**
     * Visible only for the "server" type; every other type shows the save/transmit row.
     */
    private Button saveOnlyButton;

    /**
     * Runs as the Observable source on the io scheduler. The path is the global cache dir plus the
     * MD5 of targetName, so every share of the same target reuses one file. An exception here
     * reaches the observer's onError instead of onNext.
     */
    private void writeQrImageToCache(ObservableEmitter<String> e) throws Exception {
        String cachePath = FileUtil.getGlobalCachePath();
        String file = cachePath + Md5Util.MD5Encode(targetName);
        FileUtil.createDir(new File(cachePath));
        File f = new File(file);
        // Any earlier image for the same target is removed before the new one is written.
        if (f.exists()) {
            f.delete();
        }
        ImageUtil.saveImage(qrBitmap, file, false);
        e.onNext(file);
        e.onComplete();
    }

    private String shareSavedImage(String file) {
        // subscribeOn(io) keeps the disk write off the main thread, and observeOn(main) lets
        // onNext start the share intent.
        Observable.<String>create(this::writeQrImageToCache).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new ApiObserver<String>(){
            @Override
            public void onNext(String s) {
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(s)));
                intent.setType("image/*");
                AkeyChatUtils.handleOutsideIntent(intent, QRCodeActivity.this);
            }
        });
        return file;
    }

    /**
     * Runs synchronously on the calling thread. If qrBitmap is null nothing happens and no toast
     * is shown. The file is "<attach folder>/<MD5 of info, or of targetName when info is
     * empty>.jpg", so saving the same target twice writes to the same path.
     */
    private String saveQrImageToGallery(String file) {
        try {
            if (qrBitmap != null) {
                String attachFolderPath = FileUtil.getSaveAttachImagePath();
                File targetFolder = new File(attachFolderPath);
                if (!targetFolder.exists()) {
                    targetFolder.mkdirs();
                }
                String fileName;
                if (TextUtils.isEmpty(info)) {
                    fileName = Md5Util.MD5Encode(targetName);
                } else {
                    fileName = Md5Util.MD5Encode(info);
                }
                String path = targetFolder + "/" + fileName + ".jpg";
                ImageUtil.saveImage(qrBitmap, path, false);
                // Media scan makes the new file show up in gallery apps; no MIME types or
                // completion callback are passed.
                MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.qr_code_saved_in_x));
            }
        } catch (Exception e) {
            e.printStackTrace();
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.qr_code_save_fail));
        }
        return file;
    }

    /**
     * Chooses the secure or non-secure title colours from AKeyManager.isSecurity(). Called from
     * refreshView and from refreshReceiver, so the title follows status changes while the screen
     * is open.
     */
    private void applyTitleTheme() {
        View tb = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            tb.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            tb.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * isSave true saves to the gallery and false shares. If the permission is already held the
     * action runs at once. Otherwise it is requested only when handlePermissionDenied returned
     * true; when it returned false this method does nothing more.
     */
    private void checkStoragePermission(boolean isSave) {
        Function1<String, String> shareAction = file -> shareSavedImage(file);
        Function1<String, String> saveAction = file -> {
            return saveQrImageToGallery(file);
        };
        // From Android 13 (TIRAMISU) image access uses READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE.
        String storagePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        boolean permissionAsked = AkeyChatUtils.handlePermissionDenied(this.getIBaseActivity(), ResourceUtils.getString(context, R.string.boxtalk_request_store, AKApplication.getAppName()),
                storagePermission, true);
        if (AkeyChatUtils.judgeThePermission(storagePermission)) {
            if (isSave) {
                saveAction.invoke("");
            } else {
                shareAction.invoke("");
            }
        } else {
            if (permissionAsked) {
                RxPermissions rxPermissions = this.getIBaseActivity().getRxPermissions();
                String[] permissions;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                } else {
                    permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                // RxPermissions request emits one Boolean that is true only when every listed
                // permission is granted.
                rxPermissions.request(permissions)
                        .subscribe(grant -> runAfterPermissionGranted(isSave, saveAction, shareAction, grant));
            }
        }
    }

    private void saveQrCode() {
        checkStoragePermission(true);
    }


    /**
     * <p>
     * 为重新请求二维码的情况下,接口请求失败的情况下,显示二维码
     *
     * @param pubAkeyId String
     * @param typeIn    String
     */
    private void generateQRCode(String pubAkeyId, String typeIn) {
        // The QR content comes from targetName and type. Fetching runs on io, and the progress
        // dialog is shown on subscribe and dismissed in onNext or onError. On error the bitmap is
        // encoded locally from the same content, so a failed request still ends in a displayed
        // code. A null bitmap from onNext closes the screen.
        String encrypedConent = QRCodeUtil.getQRCodeEncrypedContent(pubAkeyId, typeIn);
        QRCodeUtil.getQRCode(encrypedConent).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<Bitmap>() {
            @Override
            public void onComplete() {
                //do nothing
            }

            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                e.printStackTrace();
                // Local fallback: encodes the same encrypted string into a bitmap on the device.
                qrBitmap = QRCodeUtil.encodeAsBitmap(encrypedConent, null);
                EventBus.getDefault().post(new QRCodeGeneratedEvent());
            }

            @Override
            public void onSubscribe(@androidx.annotation.NonNull Disposable d) {
                super.onSubscribe(d);
                getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.please_wait), true);
            }

            @Override
            public void onNext(Bitmap bitmap) {
                getIBaseActivity().dismissPGDialog();
                qrBitmap = bitmap;
                if (qrBitmap != null) {
                    EventBus.getDefault().post(new QRCodeGeneratedEvent());
                } else {
                    Log.w("QRCodeActivity", "bitmap is null ");
                    // With no bitmap there is nothing to show, save or share, so the screen
                    // closes.
                    finish();
                }
            }
        });
    }

    private void shareQrCode() {
        checkStoragePermission(false);
    }

    /**
     * 初始化资源
     */
    private void init() {
        // Runs from onCreate and again from onNewIntent, so views, listeners and the QR code are
        // rebuilt for the new extras.
        titleView = findViewById(R.id.tv_title_back);
        titleView.setOnClickListener(view -> onBackClicked(view));

        //读取内容
        avatarView = findViewById(R.id.avatar_img);
        nickNameView = findViewById(R.id.nick_name_txt);
        aliasView = findViewById(R.id.tv_alias);
        qrCodeView = findViewById(R.id.qr_code_img);
        LinearLayout linearLayout = findViewById(R.id.ll_save_transmit);
        saveOnlyButton = findViewById(R.id.btn_save_only);

        qrCodeView.setOnLongClickListener(view -> onQrLongClick(view));

        Intent intent = getIntent();
        // Without an intent no QR code is generated, but the click listeners are still bound.
        if (intent != null) {
            type = intent.getStringExtra("type");
            if (TextUtils.equals(type, "server")) {
                saveOnlyButton.setVisibility(View.VISIBLE);
            } else {
                linearLayout.setVisibility(View.VISIBLE);
            }
            info = intent.getStringExtra("info");
            targetName = intent.getStringExtra("name");
            if ("userinfo".equals(type)) {
                titleView.setText(ResourceUtils.getString(context, R.string.my_qr_code));
            } else if ("channelinfo".equals(type)) {
                titleView.setText(ResourceUtils.getString(context, R.string.channel_qr_code));
                avatarView.setImageResource(R.drawable.ic_default_channel);
            } else if ("groupinfo".equals(type)) {
                avatarView.setImageResource(R.drawable.ic_default_group);
            } else if ("botinfo".equals(type)) {
                titleView.setText(ResourceUtils.getString(context, R.string.bot_qr_code));
                AKBot bot = BotManager.getSingleton().getBotAnyway(targetName);
                int headRes;
                // Custom bots get the ai_bot_head drawable and all others the default bot
                // drawable; startGenerateQRCode applies the same rule to the load-error image.
                if (bot != null && bot.isCustom) {
                    headRes = R.drawable.ai_bot_head;
                } else {
                    headRes = R.drawable.ic_default_bot;
                }
                avatarView.setImageResource(headRes);
            } else if ("server".equals(type)) {
                titleView.setText(ResourceUtils.getString(context, R.string.server_qr_code));
                EnterpriseInfo e = EnterpriseManager.getInstance().getCurrentEnterpriseInfo();
                if (e != null) {
                    GlideImageManager.getInstance().displayImage(e.enterpriseLogoUrl, DrawableRes2.app_logo, avatarView);
                }
            }
            startGenerateQRCode();
        }
        bindClickListeners();
    }

    /**
     * Puts the text on the clipboard as a plain-text clip and confirms with a toast.
     */
    private void copyToClipboard(String s) {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("this is label", s);
        cmb.setPrimaryClip(mClipData);
        ToastUtils.INSTANCE.showToast(this, ResourceUtils.getString(context, R.string.hint_copy_success), Toast.LENGTH_SHORT);
    }

    private void bindClickListeners() {
        Button saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(view -> onSaveButtonClick(view));
        Button transmitButton = findViewById(R.id.btn_transmit);
        transmitButton.setOnClickListener(view -> onTransmitClick(view));
        saveOnlyButton.setOnClickListener(view -> onSaveOnlyClick(view));
    }

    /**
     * Runs on every onResume, so the name and ID follow the managers' current data. Each type
     * supplies a name, an ID and a label prefix; a missing object or an unknown type returns
     * early. For "server" the prefix is "", so the ID line shows only discoverServerIP.
     */
    private void refreshView() {

        String name = null;
        String alias = null;
        String aliasDesc = null;
        if ("userinfo".equals(type)) {
            User u = UserManager.getInstance().getUserMe();
            if (u == null) {
                Log.w("QRCodeActivity", "user me is null");
                return;
            }
            name = u.getNickName();
            alias = u.getAkeyId();
            aliasDesc = ResourceUtils.getString(context, R.string.asim_id_colon);
        } else if ("groupinfo".equals(type)) {
            Group g = GroupManager.getInstance().getGroupBySimpleName(targetName);
            if (g == null) {
                Log.w("QRCodeActivity", "group is null");
                return;
            }
            name = g.getNickName();
            alias = g.getAkeyId();
            aliasDesc = ResourceUtils.getString(context, R.string.group_akey_id_colon);
        } else if ("channelinfo".equals(type)) {
            AKChannel ch = ChannelManager.getSingleton().getChannelAnyway(targetName);
            if (ch == null) {
                Log.w("QRCodeActivity", "channel is null");
                return;
            }
            name = ch.nick;
            alias = ch.channelID;

            aliasDesc = ResourceUtils.getString(context, R.string.channel_id_colon);
        } else if ("botinfo".equals(type)) {
            AKBot b = BotManager.getSingleton().getBotAnyway(targetName);
            if (b == null) {
                Log.w("QRCodeActivity", "bot is null");
                return;
            }
            name = b.nick;
            alias = b.botID;
            aliasDesc = ResourceUtils.getString(context, R.string.bot_id_colon);
        } else if ("server".equals(type)) {
            EnterpriseInfo e = EnterpriseManager.getInstance().getCurrentEnterpriseInfo();
            if (e == null) {
                Log.w("QRCodeActivity", "EnterpriseInfo is null");
                return;
            }
            name = e.enterpriseName;
            alias = e.discoverServerIP;
            aliasDesc = "";
        } else {
            Log.w("QRCodeActivity", "other type:" + type);
            return;
        }

        // The getters can return null; in that case the name view keeps its previous text.
        if (name != null) {
            nickNameView.setText(name);
        }
        // With an empty ID no text or copy listeners are set on the ID view.
        if (!TextUtils.isEmpty(alias)) {
            // Copied into a final local so the click lambdas can capture it.
            final String aliasTmp = alias;
            String aliasStr = aliasDesc + alias;
            aliasView.setText(aliasStr);
            aliasView.setOnClickListener(view -> onAliasClick(aliasTmp, view));
            aliasView.setOnLongClickListener(view -> {
                return onAliasLongClick(aliasTmp, view);
            });
        }
        // The early returns above skip this, so the title keeps its layout colours when the data
        // is missing.
        applyTitleTheme();
    }

    private void onBackClicked(View v) {
        this.finish();
    }

    /**
     * Returning true consumes the long press, so no normal click follows it.
     */
    private boolean onQrLongClick(View v) {
        saveQrCode();
        return true;
    }

    private void onSaveButtonClick(View v) {
        saveQrCode();
    }

    /**
     * In off-server mode sharing is blocked and a dialog is shown instead; saving is not checked
     * this way.
     */
    private void onTransmitClick(View v) {
        if (AccountManager2.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            return;
        }
        shareQrCode();
    }

    private void onSaveOnlyClick(View v) {
        saveQrCode();
    }

    private void onAliasClick(String alias, View v) {
        copyToClipboard(alias);
    }

    private boolean onAliasLongClick(String alias, View v) {
        copyToClipboard(alias);
        return true;
    }

    /**
     * Does nothing when the permission is denied. When granted it runs the same action with "" as
     * the already-granted path does.
     */
    private static void runAfterPermissionGranted(boolean isSave, Function1 saveAction, Function1 shareAction, Boolean granted) throws Exception {
        if (granted) {
            if (isSave) {
                saveAction.invoke("");
            } else {
                shareAction.invoke("");
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; it only re-themes the title on
     * status-update broadcasts.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ActionConstants.aukeyStatusUpdateAction)) {
                applyTitleTheme();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_layout);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionConstants.aukeyStatusUpdateAction);
        AkeyChatUtils.registerNewReceiver(this, refreshReceiver, filter);
        // Registration comes before init starts generation, so the QRCodeGeneratedEvent posted
        // from the callbacks has a subscriber.
        EventBus.getDefault().register(this);
        init();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(refreshReceiver);
        if (qrBitmap != null) {
            // After recycling, the bitmap's pixels must not be used again.
            qrBitmap.recycle();
        }
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(QRCodeGeneratedEvent ec) {
        if (qrBitmap != null) {
            qrCodeView.setImageBitmap(qrBitmap);
        } else {
            Log.w("QRCodeActivity", "bitmap is null ,not set qrcode");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one so init reads the new extras through getIntent.
        setIntent(intent);
        this.init();
    }

    /**
     * Results from activities started here are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // When the system restores saved state the screen closes instead of rebuilding the QR
        // code.
        this.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Chooses an avatar URL and a load-error drawable for the type, loads the avatar, then starts
     * generation. For "userinfo" a URL is found only when targetName is the signed-in username;
     * gender "Female" gives the female default, "Male" the male one, and anything else the generic
     * user icon.
     */
    public void startGenerateQRCode() {
        int defRes = R.drawable.ic_default_male;
        String imgUrl = null;
        if ("userinfo".equals(type)) {
            if (targetName != null && AccountManager2.getInstance().getUsername().equals(targetName)) {
                User u = UserManager.getInstance().getUserMe();
                if (u != null) {
                    imgUrl = u.getHeadImgThumb();
                    if ("Female".equals(u.getGender())) {
                        defRes = R.drawable.ic_default_female;
                    } else if ("Male".equals(u.getGender())) {
                        defRes = R.drawable.ic_default_male;
                    } else {
                        defRes = R.drawable.ic_user_avatar;
                    }
                }
            }
        } else if ("groupinfo".equals(type)) {
            if (targetName != null) {
                Group g = GroupManager.getInstance().getGroupBySimpleName(targetName);
                defRes = R.drawable.ic_default_group;
                if (g != null) {
                    imgUrl = g.getAvatarUrl();
                }
            }
        } else if ("channelinfo".equals(type)) {
            defRes = R.drawable.ic_default_channel;
            if (targetName != null) {
                AKChannel ch = ChannelManager.getSingleton().getChannelAnyway(targetName);
                if (ch != null) {
                    imgUrl = ch.avatarKey;
                }
            }
        } else if ("botinfo".equals(type)) {
            defRes = R.drawable.ic_default_bot;
            if (targetName != null) {
                AKBot b = BotManager.getSingleton().getBotAnyway(targetName);
                if (b != null) {
                    imgUrl = b.avatarKey;
                    if (b.isCustom) {
                        defRes = R.drawable.ai_bot_head;
                    }
                }
            }
        }

        // With no URL, for any type, the avatar comes from displayGroupAvatar with the group found
        // under targetName, and that group is kept in the field.
        if (TextUtils.isEmpty(imgUrl)) {
            group = GroupManager.getInstance().getGroupBySimpleName(targetName);
            GlideImageManager.getInstance().displayGroupAvatar(this.group, avatarView);
        } else {
            // The key is turned into a download URL, and defRes is shown if Glide fails to load
            // it.
            String url = AkeyChatUtils.getDownloadUrl(imgUrl);
            RequestOptions options = new RequestOptions();
            options.error(defRes);
            Glide.with(this).asBitmap()
                    .load(url).apply(options).into(avatarView);
        }

        //step2
        generateQRCode(targetName, type);
    }

    /**
     * Reacts only to events for the group shown here. Types 1 and 2 show a group_expired toast and
     * close the screen, type 3 closes it silently, and other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupEvent mge) {
        String groupSimpleName = mge.getmGroupSimpleName();
        // This local type is the event code and hides the activity's type field inside this
        // method.
        int type = mge.getmEventType();
        if (groupSimpleName != null && targetName != null && groupSimpleName.equals(targetName)) {
            if (2 == (type)) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_expired));
                this.finish();
            } else if (1 == type) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_expired));
                this.finish();
            } else if (3 == type) {
                this.finish();
            }
        }
    }

}
