package ak.im.utils;

import ak.application.AKApplication;
import ak.im.NewMediaRecordActivity;
import ak.im.module.AKBot;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.AddressBookActivity;
import ak.im.ui.activity.ImageGridViewActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.ProfileActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.SearchActivity;
import ak.im.ui.activity.SelectCountryActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.VideoPreviewActivity;
import ak.im.ui.activity.VoterActivity;
import ak.im.ui.activity.WebViewActivity;
import ak.im.ui.activity.WorkflowApplyActivity;
import ak.im.ui.activity.WorkflowSelectActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.view.AKeyDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import com.asim.protobuf.Akeychat;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.yalantis.ucrop.UCrop;
import com.zxing.CaptureActivity;
import ak.im.event.ToastEvent;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import observer.ApiObserver;
import ak.im.res.AppConstants;
import res.StringRes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class AkeyChatUtils {

    private static String TAG = "AkeyChatUtils";
    private static Context appContext = AKApplication.appContext;
    private static int defaultValue = 55;

    public static void startQRCodeScanActivity(IBaseActivity i_base, final String purpose) {

        // The denial check runs before the permission test. Its result only decides whether to ask
        // again when the camera is not yet granted.
        boolean result = handlePermissionDenied(i_base, ak.im.utils.ResourceUtils.getString(i_base.getContext(), StringRes.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
        if (judgeThePermission(Manifest.permission.CAMERA)) {
            Intent intent = new Intent(i_base.getContext(), CaptureActivity.class);
            intent.putExtra("purpose", purpose);
            startActivityForResultDefault(i_base.getActivity(), intent);
        } else {
            if (result) {
                // The subscription is disposed on ON_DESTROY, so the result never starts an
                // activity from a destroyed screen. getActivity must be a LifecycleOwner, or the
                // cast throws.
                i_base.requestPermission(Manifest.permission.CAMERA)
                        .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from((LifecycleOwner) i_base.getActivity(), Lifecycle.Event.ON_DESTROY)))
                        .subscribe(new ApiObserver<Boolean>() {
                            @Override
                            public void onNext(Boolean value) {
                                if (value) {
                                    Intent intent = new Intent(i_base.getContext(), CaptureActivity.class);
                                    intent.putExtra("purpose", purpose);
                                    AkeyChatUtils.startActivityForResultDefault(i_base.getActivity(), intent);
                                } else {
                                    // A refusal is recorded in MMKV under the permission name.
                                    AccountManager2.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
                                }
                            }
                        });
            }
        }
    }


    public static void startSearchActivity(Activity activity, String searchType, boolean isClassify) {
        Intent search_intent = new Intent(activity, SearchActivity.class);
        search_intent.putExtra("search_type", searchType);
        search_intent.putExtra("EXTRA_IS_CLASSIFY", isClassify);
        activity.startActivity(search_intent);
        // Zero animations make the search screen appear without a transition.
        activity.overridePendingTransition(0, 0);
    }


    public static void startSelectCountry(Activity activity) {
        Intent intent2 = new Intent(activity, SelectCountryActivity.class);
        startActivityWithRequestCode(activity, intent2, 25);
    }


    public static void startSelectGroupMembers4DLP(final IBaseActivity i_base, String aim_group,
                                                   ArrayList<String> forbidden_list, int max_count) {
        Intent startSelectUserIntent = new Intent();
        // The application context is used for the component only. The activity is started from the
        // caller's activity.
        startSelectUserIntent.setClass(appContext, UserListActivity.class);
        startSelectUserIntent.putExtra("purpose", "select_any_users");
        // 目标群
        startSelectUserIntent.putExtra("aim_group", aim_group);
        // 单选还是多选
        startSelectUserIntent.putExtra("radioMode", false);
        // 传入列表，排除forbidden列表中的人员
        startSelectUserIntent.putStringArrayListExtra("forbidden_list", forbidden_list);
        // 最大的选人数量
        startSelectUserIntent.putExtra("EXTRA_INT_MAX_COUNT", max_count);
        // Any selection left from an earlier use of the picker is cleared before it opens.
        startSelectUserIntent.putExtra("EXTRA_BOOLEAN_CLEAR_SELECTED_USER", true);
        startSelectUserIntent.putExtra("extra_back_text", ak.im.utils.ResourceUtils.getString(i_base.getContext(), StringRes.group_member));
        startSelectUserIntent.putExtra("extra_data_source", "ds_group_members");
        // The current user is removed from the group member list.
        startSelectUserIntent.putExtra("extra_remove_me", true);
        startActivityWithRequestCode(i_base.getActivity(), startSelectUserIntent, 16);
    }


    @SuppressLint("CheckResult")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void startSelectImageActivity(final IBaseActivity iBase, final String purpose, final int maxChoiceNum) {
        if (iBase == null) {
            Log.w(TAG, "i-base is null do not start select image activity");
            return;
        }
        // Check code 0 means the permission must be requested first. Any other code opens the
        // picker directly.
        int checkCode = checkPermissionsResult();
        if (checkCode == 0) {
            boolean result = handlePermissionDenied(iBase, ak.im.utils.ResourceUtils.getString(iBase.getContext(), StringRes.boxtalk_request_store, AKApplication.getAppName()), Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            if (result) {
                // The picker is opened from the request result, which decides whether it opens
                // quickly.
                getRequestWriteAndReadPermissions(iBase.getRxPermissions())
                        .subscribe(quickStartOpen -> openImageGridForResult(iBase, purpose, maxChoiceNum, quickStartOpen));
            }
        } else {
            Intent imgSelect = new Intent(iBase.getContext(), ImageGridViewActivity.class);
            if (!TextUtils.isEmpty(purpose)) {
                imgSelect.putExtra("purpose", purpose);
            }
            // A negative count leaves maxNum unset, and an empty purpose leaves purpose unset, so
            // the picker uses its own defaults.
            if (maxChoiceNum >= 0) {
                imgSelect.putExtra("maxNum", maxChoiceNum);
            }
            // A check code of 2 is passed on as the user-selected-media flag.
            imgSelect.putExtra("READ_MEDIA_VISUAL_USER_SELECTED", checkCode == 2);
            iBase.getActivity().startActivityForResult(imgSelect, 17);
        }

    }


    public static void startSelectUserActivity(IBaseActivity i_base, ArrayList<String> forbidden_list, boolean radioMode) {
        Intent startSelectUserIntent = new Intent();
        startSelectUserIntent.setClass(appContext, AddressBookActivity.class);
        startSelectUserIntent.putExtra("purpose", "select_any_users");
        startSelectUserIntent.putExtra("radioMode", radioMode);
        startSelectUserIntent.putExtra("EXTRA_BOOLEAN_CLEAR_SELECTED_USER", true);
        startSelectUserIntent.putStringArrayListExtra("forbidden_list", forbidden_list);
        startActivityWithRequestCode(i_base.getActivity(), startSelectUserIntent, 16);
    }


    public static void startSendSMS(Activity activity, String phone, String smsContent) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        if (!TextUtils.isEmpty(smsContent))
            intent.putExtra("sms_body", smsContent);

        // NEW_TASK lets the SMS app start in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }


    /**
     * open share Webview activity
     *
     * @param awk  web-share-key
     * @param acty activity
     */
    public static void startShareWebViewActivity(Akeychat.AKWebShare awk, Activity acty) {
        if (acty == null || awk == null) {
            Log.w(TAG, "illegal params for start article activity");
            return;
        }
        Intent i = new Intent(acty, WebViewActivity.class);
        i.putExtra("purpose", "ak-share-web");
        i.putExtra("ak-s-w-k", awk);
        acty.startActivity(i);
    }


    public static void startSonicWebActivity(String url, int pos, Activity context) {
        if (context == null || url == null) {
            Log.w(TAG, "illegal params for start article activity");
        }
    }

    public static void startTargetActivityForOpenFile(Activity context, String type, Uri uri, ResolveInfo rInfo) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The grant lets the chosen app read the uri even when it belongs to this app.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The intent is aimed at the resolved activity directly, not through a chooser. Any
            // failure, including a missing activity, is caught and logged.
            intent.setComponent(new ComponentName(rInfo.activityInfo.packageName, rInfo.activityInfo.name));
            intent.setDataAndType(uri, type);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "startTargetActivityForOpenFile failed,reason is " + e.getMessage());
            e.printStackTrace();
        }
    }


    public static void startUserInfoActivity(Activity activity, String jid) {
        if (activity == null || TextUtils.isEmpty(jid)) {
            Log.w(TAG, "illegal params:" + jid);
            return;
        }
        // The user's own jid opens the profile screen. Any other jid opens the user info screen.
        if (UserManager.getInstance().isUserMebyJID(jid)) {
            Intent intent = new Intent(activity, ProfileActivity.class);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, UserInfoActivity.class);
            // Marks the visit as coming from a scan when the caller is the capture screen.
            intent.putExtra("is_scan_add", activity instanceof CaptureActivity);
            intent.putExtra("aim_user", jid);
            intent.setClass(appContext, UserInfoActivity.class);
            activity.startActivity(intent);
        }

    }


    public static void startVideoPreviewActivity(Activity activity, ChatMessage message) {
        Intent intent = new Intent();
        // The message is kept in the temporary store. Only its unique id travels in the intent, so
        // the preview screen must look it up by that key.
        MessageManager.addOneMsgIntoTmp(message);
        intent.putExtra("message.im.key", message.getUniqueId());
        intent.setClass(appContext, VideoPreviewActivity.class);
        activity.startActivity(intent);
    }


    @SuppressLint("CheckResult")
    public static void startVideoRecord(IBaseActivity iBaseActivity) {
        if (iBaseActivity == null) {
            Log.w(TAG, "illegal activity");
            return;
        }
        // The recorder opens only when both audio and camera are granted.
        boolean audioResult = judgeThePermission(Manifest.permission.RECORD_AUDIO);
        boolean cameraResult = judgeThePermission(Manifest.permission.CAMERA);
        if (audioResult && cameraResult) {
            Intent intent = new Intent();
            intent.setClass(appContext, NewMediaRecordActivity.class);
            intent.putExtra("oem", "boxtalk");
            iBaseActivity.getActivity().startActivityForResult(intent, 14);
            iBaseActivity.getActivity().overridePendingTransition(0, 0);
        } else {
            // we check the audio first and then we check the camera if user has audio permission
            boolean result = handlePermissionDenied(iBaseActivity, ak.im.utils.ResourceUtils.getString(iBaseActivity.getContext(), StringRes.boxtalk_request_audio, AKApplication.getAppName()), Manifest.permission.RECORD_AUDIO, true);
            if (!audioResult) {
                if (result) {
                    iBaseActivity.getRxPermissions().request(Manifest.permission.RECORD_AUDIO)
                            .observeOn(Schedulers.io())
                            .map(aBoolean -> {
                                // short pause before the result is handled
                                Thread.sleep(300L);
                                return aBoolean;
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(granted -> checkCameraPermission(iBaseActivity, granted));
                }
            } else {
                boolean cameraAppResult = handlePermissionDenied(iBaseActivity, ak.im.utils.ResourceUtils.getString(iBaseActivity.getContext(), StringRes.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
                if (cameraAppResult) {
                    // it has audio permission but no camera permission
                    iBaseActivity.getRxPermissions().request(Manifest.permission.CAMERA)
                            .subscribe(granted -> openMediaRecordOnPermissionResult(iBaseActivity, granted));
                }
            }
        }

    }


    public static void startVoIPInviteActivity(Activity currentActivity, String aimGroup) {
        Intent intent = new Intent(currentActivity, UserListActivity.class);
        intent.putExtra("purpose", "voip_invite");
        intent.putExtra("aim_group", aimGroup);
        currentActivity.startActivity(intent);
    }


    public static void startVoterActivity(Activity context, long mVoteId, GroupUser user, String unique) {
        // A vote id of -1 opens nothing.
        if (-1L == mVoteId) {
            return;
        }
        Intent intent = new Intent(context, VoterActivity.class);
        intent.putExtra("aim_user", user.getName());
        intent.putExtra("aim_group", unique);
        intent.putExtra("vote_id", mVoteId);
        context.startActivity(intent);
    }


    /**
     * open Webview activity
     *
     * @param url
     * @param webview
     */
    public static void startWebActivity(String url, Activity webview) {
        if (webview == null || url == null) {
            Log.w(TAG, "illegal params for start article activity");
            return;
        }

        Intent i = new Intent(webview, WebViewActivity.class);
        i.putExtra("purpose", "ak-url");
        i.putExtra("ak-url-k", url);

        webview.startActivity(i);
    }


    /**
     * open Webview activity for a bot menu
     *
     * @param url
     * @param webview
     */
    public static void startWebActivityForBotMenu(String url, Activity webview) {
        if (webview == null || url == null) {
            Log.w(TAG, "illegal params for start bot menu activity");
            return;
        }
        Intent i = new Intent(webview, WebViewActivity.class);
        i.putExtra("purpose", "bot-menu");
        i.putExtra("ak-url-k", url);
        webview.startActivity(i);
    }


    /**
     * open Webview activity for a report
     *
     * @param url
     * @param webview
     */
    public static void startWebActivityForReport(String url, Context webview) {
        if (webview == null) {
            Log.w(TAG, "illegal params for start article activity");
            return;
        }
        // The url must already carry a query string, since parameters are joined with "&". For
        // example "...?id=1" becomes "...?id=1&headerMobileBar=false&lang=" followed by the
        // getLan() value.
        url += "&headerMobileBar=false&lang=" + getLan();
        Intent i = new Intent(webview, WebViewActivity.class);
        i.putExtra("purpose", "ak-url");
        i.putExtra("ak-url-k", url);
        i.putExtra("web_report", true);
        webview.startActivity(i);
    }


    /**
     * open Webview activity for the workspace
     *
     * @param url
     * @param webview
     */
    public static void startWebActivityForWorkSpace(String url, Activity webview) {
        if (webview == null || url == null) {
            Log.w(TAG, "illegal params for start workspace activity");
            return;
        }

        Intent i = new Intent(webview, WebViewActivity.class);
        i.putExtra("purpose", "work-space");
        i.putExtra("ak-url-k", url);

        webview.startActivity(i);
    }


    public static void startWorkflowApplyActivity(String option, Activity activity) {
        Intent intent = new Intent(appContext, WorkflowApplyActivity.class);
        intent.putExtra("purpose", option);
        // The workflow screen is started for a result through the default request helper.
        startActivityForResultDefault(activity, intent);
    }


    public static void startWorkflowSelectActivity(String wfid, String aim_group, Activity activity) {
        Intent intent = new Intent(appContext, WorkflowSelectActivity.class);
        intent.putExtra(AppConstants.passWorkflowId, wfid);
        intent.putExtra(AppConstants.passBaseId, aim_group);
        startActivityWithRequestCode(activity, intent, 15);
    }


    public static void startZMWebActivity(String url, Activity webview, final String simpleName, String chatType) {
        if (webview == null || url == null) {
            Log.w(TAG, "illegal params for start article activity");
            return;
        }

        Intent i = new Intent(webview, WebViewActivity.class);
        i.putExtra("purpose", "ak-url");
        i.putExtra("ak-url-k", url);
        i.putExtra("name-key", simpleName);
        i.putExtra("chat_type", chatType);
        webview.startActivity(i);
    }


    public static void switchToMainActivity(Activity activity) {
        // All activities except the main one are finished first. A new main activity starts only
        // when none is alive or it is finishing.
        Activity mainAct = AKApplication.finishAllActivityExceptMainActivity();
        if (mainAct == null || mainAct.isFinishing()) {
            Intent intent = new Intent(activity, MainActivity.class);
            // If a main activity instance remains in the task, it is brought forward instead of
            // creating a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
    }


    /**
     * Builds a cache file path from the bitmap's hash code. The extension comes from the type:
     * "image/png" gives "png", and a null or empty type gives "jpg". A non-empty type shorter than
     * 6 characters throws.
     */
    private static String saveBitmapToCache(String type, Bitmap bitmap) throws Exception {
        String format = "jpg";
        if (!TextUtils.isEmpty(type))
            format = type.substring(6);
        // Two bitmaps with the same hashCode share one path, so the later save lands on the same
        // file.
        String imagePath = FileUtil.getGlobalCachePath() + bitmap.hashCode() + "." + format;
        ImageUtil.saveImage(bitmap, imagePath);
        return imagePath;
    }


    @SuppressWarnings("unchecked")
    private static Object findBotByName2(String botName, ArrayList list) throws Exception {
        // Every element must be an AKBot, or the cast throws. The first bot with a matching name
        // is returned, and null if none matches.
        for (AKBot bot : (ArrayList<AKBot>) list) {
            if (botName.equals(bot.name))
                return bot;
        }
        return null;
    }

    private static void showDeleteUserDialog(final IBaseActivity iBaseActivity, final User user) {
        AKeyDialog dialog = new AKeyDialog(iBaseActivity.getActivity());
        // Both listeners capture the dialog so they can close it when clicked.
        View.OnClickListener deleteClickListener = view -> confirmDeleteFriend(user, iBaseActivity, dialog, view);
        View.OnClickListener cancelClickListener = view -> dismissDialogAction(dialog, view);
        dialog.setTip(ResourceUtils.getString(iBaseActivity.getContext(), StringRes.delete_user_confim))
                .setPositiveButton(ResourceUtils.getString(iBaseActivity.getContext(), StringRes.yes), deleteClickListener)
                .setNegativeButton(ResourceUtils.getString(iBaseActivity.getContext(), StringRes.cancel), cancelClickListener)
                .setCanceledOnTouchOutside(true)
                .show();
    }


    public static void toCrop(Uri sourceUri, Uri destUri, Activity fragment) {
        // Any previous file at the destination is deleted so the crop result does not mix with an
        // old image.
        File portraitFile = new File(destUri.getPath());
        if (portraitFile.exists()) {
            portraitFile.delete();
        }
        UCrop.Options options = new UCrop.Options();
        options.setCircleDimmedLayer(true);
        options.setShowCropGrid(false);
        options.setShowCropFrame(false);

        // A 16:16 ratio gives a square crop, at most 500x500, shown with a circular dimmed layer.
        UCrop.of(sourceUri, destUri)
                .withAspectRatio(16.0F, 16.0F)
                .withMaxResultSize(500, 500)
                .withOptions(options)
                .start(fragment);

    }


    public static void toRecentChatListForTransmit(IBaseActivity i_base) {
        Intent intent = new Intent();
        intent.setClass(appContext, RecentChatListActivity.class);
        // This purpose value is passed through unchanged.
        intent.putExtra("purpose", "dHJhbnNtaXRfbXNncw==");
        // The result comes back under request code 19.
        startActivityWithRequestCode(i_base.getActivity(), intent, 19);
    }


    public static void transmitReviewFeedback(Group group, Akeychat.MucReviewInfo reviewInfo,Activity activity) {
        if (reviewInfo == null) {
            Log.w(TAG, "info is empty");
            return;
        }
        if (group == null) {
            Log.w(TAG, "your group is null pls check it");
            return;
        }
        Akeychat.MucReviewResult reviewResult = reviewInfo.getResult();
        if (reviewResult == null) {
            Log.w(TAG, "empty result");
            showToast(StringRes.nothing_feedback);
            return;
        }
        List<Akeychat.UserMucReviewResult> userMucReviewResults = reviewResult.getUserReviewResultListList();
        if (userMucReviewResults == null || userMucReviewResults.size() == 0) {
            Log.w(TAG, "empty vote list");
            showToast(StringRes.nothing_feedback);
            return;
        }
        // The builder stays null until one non-empty feedback is found, so a null builder
        // afterwards means there is nothing to send.
        StringBuilder builder = null;
        for (Akeychat.UserMucReviewResult result : userMucReviewResults) {
            if (!result.hasFeedback())
                continue;
            String feedback = result.getFeedback();
            if (TextUtils.isEmpty(feedback))
                continue;
            if (builder == null)
                builder = new StringBuilder();
            String name = getGroupUserDisplayName(group, result.getReviewer(),activity);
            // Each entry is "name : feedback" followed by a blank line.
            builder.append(name).append(" : ").append(feedback).append("\r\n\r\n");
        }

        if (builder == null) {
            showToast(StringRes.nothing_feedback);
            return;
        }

        // The subject is capped at 64 characters so the generated file name stays bounded.
        String subject = handleFileName(reviewInfo.getSubject());
        if (subject.length() > 64)
            subject = subject.substring(0, 64);
        String template = StringUtils.getStrByResId(StringRes.feedback_x_sub);
        String fileName = String.format(template, subject);
        String path = FileUtil.getFilePathByWith(group.getName());
        File f = new File(path + fileName);
        // Suffixes start at 1: if the base name is taken, "subject-1" is tried, then "subject-2",
        // and so on until a free name is found.
        int i = 1;
        // pick a file name that does not exist yet
        while (f.exists()) {
            String newName = String.format(template, subject + "-" + i);
            f = new File(path + newName);
            i++;
        }
        try {
            // Vault paths are written through the vault mapping. Other paths are written as a
            // plain text file that is not appended to.
            if (FileUtil.isVaultPath(f.getPath())) {
                ImageUtil.write(new File(FileUtil.Vault.getPath(f.getPath())), builder.toString().getBytes());
            } else {
                FileUtil.write(f, new String(builder.toString().getBytes(), "utf-8"), false);
            }
        } catch (Exception e) {
            // A write failure is only logged. The file message below is still generated for the
            // same path.
            e.printStackTrace();
        }
        Log.i("devfile", "f path is " + f.getPath() + ",** ab is " + f.getAbsolutePath() + ", exist is " + FileUtil.isFileExist(f.getPath()) + FileUtil.isFileExist(f.getAbsolutePath()));
        ChatMessage fileMessage = MessageManager.getInstance().generateOneFileMessage(f.getPath(), null, null, "never_burn", "", null, false, false);
        prepareTransmitMsg(fileMessage, activity);
    }

    public static void transmitToAKCloud(ChatMessage value, IBaseActivity base) {
        if (base != null)
            base.showPGDialog(null, StringUtils.getStrByResId(StringRes.please_wait), true);
        // Image messages with an attachment get their source downloaded before collecting. Any
        // other type passes through unchanged.
        Observable.just(value).map(new Function<ChatMessage, ChatMessage>() {
            @Override
            public ChatMessage apply(ChatMessage chatMessage) throws Exception {
                String type = chatMessage.getType();
                if (chatMessage.getAttachment() == null || !"image".equals(type))
                    return chatMessage;
                boolean result = FileUtil.downloadImageSource(chatMessage);
                if (!result) {
                    EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils.getStrByResId(StringRes.download_failed)));
                    // Throwing ends the stream in onError, which dismisses the progress dialog.
                    // collectMessage is then never reached.
                    throw new Exception();
                } else {
                    return chatMessage;
                }

            }
        }).map(chatMessage -> {
            // The original value and the possibly downloaded message are both passed to
            // collectMessage.
            ChatMessage collected = collectMessage(value, chatMessage);
            return collected;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ChatMessage>() {
                    // The progress dialog is dismissed in onNext, onComplete and onError, so every
                    // ending closes it.
                    @Override
                    public void onComplete() {
                        if (base != null)
                            base.dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (base != null)
                            base.dismissPGDialog();
                    }

                    @Override
                    public void onNext(ChatMessage msg) {
                        Log.i(TAG, "collect over,is main:" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                        if (base != null)
                            base.dismissPGDialog();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });

    }

}
