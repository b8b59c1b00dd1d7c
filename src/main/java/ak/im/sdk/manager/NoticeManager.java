/*
 * Stores notice records in the im_notice table and posts Android notifications for chat, group,
 * bot, channel, feedback, system-notice and call events. One lazily created instance holds the app
 * context, the system NotificationManager and a DatabaseHelper. init must supply that helper
 * before any database method does work; before init and after destroy those methods log and return
 * 0, -1, false or null. Most dispatch methods check the background/away state, load an avatar
 * bitmap on an io thread, then on the main thread build a target intent and pass it to
 * showNotification, which picks a channel and posts under a tag/id pair. The clear methods cancel
 * by the same tag/id pairs or by jid hash codes, so the two sides must keep the same numbers.
 */
package ak.im.sdk.manager;

import ak.application.AKApplication;
import ak.db.DatabaseHelper;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.module.Notice;
import ak.im.module.NotificationBean;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.JumpActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.NotificationListActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ImUtils;
import ak.push.AKPushManager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import ak.im.event.FeedbackMessageEvent;
import ak.im.event.RingtoneMissingEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ak.im.net.ApiObserver;

import ak.im.res.ActionConstants;
import ak.im.res.BroadcastHelper;
import ak.im.R;
import ak.im.res.DrawableRes2;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.ThreeTeeCallActivity;

/**
 * The single process-wide instance is reached through getInstance. Only delNoticeByType and
 * isNoticeExists synchronize on it; the other methods read and write the fields without locking.
 */
public class NoticeManager {

    /**
     * Null until init is called and set back to null by destroy; every database method checks it
     * before use.
     */
    private DatabaseHelper dbHelper = null;
    /**
     * Starts as null and is handed out by getmCurrentCallUser.
     */
    private User currentCallUser = null;
    /**
     * Taken from BroadcastHelper when the instance is built; used for intents, resources, channel
     * queries and the notification-enabled check.
     */
    private Context context = null;
    private NotificationManager notificationManager = null;
    /**
     * Uses the holder-class idiom: the JVM creates the instance when InstanceHolder is first
     * loaded, which happens once and is thread-safe under class-initialisation rules.
     */
    public static NoticeManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Loaded only on the first getInstance call, so the constructor and its channel cleanup run
     * lazily.
     */
    private static class InstanceHolder {
        static NoticeManager instance = new NoticeManager();
    }

    /**
     * BroadcastHelper.get() must already return a usable context when the first getInstance call
     * happens, or the getSystemService call below fails.
     */
    private NoticeManager() {
        context = BroadcastHelper.get();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs once per process, right after notificationManager is set, because it reads the
        // channel list through that field.
        cleanNotificationChannels();
    }

    /**
     * Reads the row the cursor currently points at by column name, so the order of columns in the
     * query does not matter. A null cursor gives null, and the row mappers below pass that null
     * on. timestamp is read as a long, while time stays a string.
     */
    private Notice cursorToNotice(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        Notice notice = new Notice();
        notice.setId(cursor.getString(cursor.getColumnIndex("_id")));
        notice.setType(cursor.getString(cursor.getColumnIndex("type")));
        notice.setContent(cursor.getString(cursor.getColumnIndex("content")));
        notice.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        notice.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        notice.setWith(cursor.getString(cursor.getColumnIndex("with")));
        notice.setSrc(cursor.getString(cursor.getColumnIndex("src")));
        notice.setAddtional(cursor.getString(cursor.getColumnIndex("addtional")));
        notice.setTime(cursor.getString(cursor.getColumnIndex("time")));
        notice.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        notice.setDispStatus(cursor.getString(cursor.getColumnIndex("dispStatus")));
        notice.setReadStatus(cursor.getString(cursor.getColumnIndex("readStatus")));
        notice.setAvatarUrl(cursor.getString(cursor.getColumnIndex("avatar_url")));
        return notice;
    }

    /**
     * On API 26 and later, walks the list returned by getNotificationChannels and calls
     * iterator.remove() on every entry whose id is neither "imporatnt_channel_idtrue" nor
     * "imporatnt_channel_idfalse". Those are the two ids that showNotification and
     * buildNotification build by appending the boolean isEncrypt to the prefix. Before API 26
     * nothing happens.
     */
    private void cleanNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
            for (Iterator<NotificationChannel> iterator = channelList.iterator(); iterator
                    .hasNext(); ) {
                String channelId = iterator.next().getId();
                // Both equals checks run because & does not short-circuit. The result is the same
                // as with && because neither check has side effects.
                if (!"imporatnt_channel_idtrue".equals(channelId)
                        & !"imporatnt_channel_idfalse".equals(channelId)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Cancels the @-mention notifications for every member of a group. Each one uses the untagged
     * id memberName.hashCode() + groupName.hashCode(), the same sum that clearGroupAtMessageNotify
     * computes. With a member hash of 10 and a group hash of 5, the id cancelled is 15. Int
     * overflow wraps the same way on both sides, so large hashes still match. A null name or an
     * unknown group logs and returns.
     */
    public void clearAllGroupAtMessagesNotify(String groupName) {
        if (groupName == null) {
            Log.w("NoticeManager", "group name is null,do not clear at message notice:"
                    + groupName);
            return;
        }
        // The hash covers the full name, domain included, while the group lookup below uses only
        // the part before '@'.
        int groupNoticeId = groupName.hashCode();
        // split("@")[0] keeps the text before the first '@'. A name with no '@' is used whole.
        Group group = GroupManager.getInstance().getGroupBySimpleName(groupName.split("@")[0]);
        if (group == null) {
            Log.w("NoticeManager", "group is null,do not clear at message notice:" + groupName);
            return;
        }
        for (String member : group.getMemberListName()) {
            int singleNoticeId = member.hashCode();
            notificationManager.cancel(singleNoticeId + groupNoticeId);
        }
    }

    /**
     * Removes every notification this app currently shows, including call and system-notice ones,
     * not only chat messages.
     */
    public void clearAllMessageNotify() {
        notificationManager.cancelAll();
    }

    @Deprecated
    public void clearFriendMessageNotify() {
        // Tag and id 4 are not posted by any dispatch method in this class.
        notificationManager.cancel("addfriend_notice_tag", 4);
    }

    /**
     * Cancels one sender's @-mention notification in one group, with the untagged id userHash +
     * groupHash. Both names must be non-null because hashCode is called on them.
     */
    public void clearGroupAtMessageNotify(String username, String groupname) {
        int userHash = username.hashCode();
        int groupHash = groupname.hashCode();
        notificationManager.cancel(userHash + groupHash);
    }

    /**
     * A null user logs and returns. Otherwise the call is forwarded by name, so the work happens
     * in the jid overload.
     */
    public void clearIMMessageNotify(User user) {
        if (user == null) {
            Log.w("NoticeManager", "clearIMMessageNotify null user.");
            return;
        }
        String name = user.getName();
        clearIMMessageNotify(name);
    }

    /**
     * Cancels the untagged notification keyed by jid.hashCode(), then tries the group @-mention
     * ids for the same name. For a jid that names no known group, that second step logs and
     * returns.
     */
    public void clearIMMessageNotify(String jid) {
        int id = jid.hashCode();
        notificationManager.cancel(id);
        clearAllGroupAtMessagesNotify(jid);
    }

    /**
     * "message_notice_tag" with id 2 is the shared slot that single-chat, group, bot, channel and
     * feedback notifications post to. Cancelling it removes whichever of those was posted last.
     */
    public void clearMessageNotify() {
        notificationManager.cancel("message_notice_tag", 2);
    }

    /**
     * Pairs with dispatchNotificationNotify, which posts under this tag with id 9.
     */
    public void clearNotificationMessageNotify() {
        notificationManager.cancel("notification_notice_tag", 9);
    }

    /**
     * Tag "group_notice_tag" with id 1 is not posted by any dispatch method in this class.
     */
    public void clearRosterMessageNotify() {
        notificationManager.cancel("group_notice_tag", 1);
    }

    /**
     * Pairs with dispatchSecuritySessionCallNotify, which posts tag "security_session_call_tag"
     * with id 6.
     */
    public void clearSecuritySessionNotify() {
        notificationManager.cancel("security_session_call_tag", 6);
    }

    /**
     * Id 5 is the slot dispatchUnStableInCallNotify posts to. Id 6 under the same tag is cancelled
     * as well.
     */
    public void clearUnstableAndUCallMessageNotify() {
        notificationManager.cancel("unstable_ucall_notice_tag", 5);
        notificationManager.cancel("unstable_ucall_notice_tag", 6);
    }

    /**
     * Id 3 under "message_notice_tag" is the unstable-chat slot used by dispatchIMMessageNotify,
     * separate from the id 2 slot for normal chats.
     */
    public void clearUnstableMessageNotify() {
        notificationManager.cancel("message_notice_tag", 3);
    }

    /**
     * Pairs with dispatchVVCallNotify, which posts tag "vv_call_tag" with id 7.
     */
    public void clearVVCallNotify() {
        notificationManager.cancel("vv_call_tag", 7);
    }

    /**
     * Cancels any id under "vv_call_tag". dispatchVoipCallNotify calls this with its own id before
     * building a replacement.
     */
    public void clearVoipCallNotify(int id) {
        notificationManager.cancel("vv_call_tag", id);
    }

    /**
     * Matches with LIKE %type%, so any type that contains the argument is deleted. For example
     * "friend" removes "add_friend_notify" rows. A '%' or '_' inside the argument acts as a SQL
     * wildcard.
     */
    public synchronized void delNoticeByType(String type) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "null db helper for del notice by type");
            return;
        }
        dbHelper.deleteByCondition("im_notice",
                "type LIKE ?", new String[]{"%" + type + "%"});
    }

    /**
     * An empty or null with returns 0 without touching the database. Otherwise returns the count
     * from deleteByCondition.
     */
    public int delNoticeByWith(String with) {
        if (StringUtils.empty(with)) {
            return 0;
        }
        return deleteByCondition("im_notice", "with=?",
                new String[]{with});
    }

    /**
     * Returns whatever the helper returns for the delete, or 0 when no helper is set. The caller
     * cannot tell "no helper" apart from "no rows matched".
     */
    public int deleteByCondition(String table, String whereClause,
                                 String[] whereArgs) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "delete by condition is failed for null db helper");
            return 0;
        }
        return dbHelper.deleteByCondition(table, whereClause, whereArgs);
    }

    /**
     * Same guard as deleteByCondition. The list form gives no result back, and a missing helper
     * only logs the table name.
     */
    public void deleteByConditions(String table, String whereClause,
                                   List<String> whereArgsList) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "delete  by conditions failed for null db helper,table:" + table);
            return;
        }
        dbHelper.deleteByConditions(table, whereClause, whereArgsList);
    }

    /**
     * Deletes only the rows for this group whose type is exactly "group_request_notify_2". Other
     * notices for the same group stay.
     */
    public void deleteHandlingGroupRequest(String groupName) {
        deleteByCondition("im_notice",
                "with=? and type=?",
                new String[]{groupName, "group_request_notify_2"});
    }

    /**
     * Closes the database through the helper and drops the reference. Database methods then fall
     * back to their no-helper results until init is called again.
     */
    public void destroy() {
        if (dbHelper != null) {
            dbHelper.closeDatabase(null);
            dbHelper = null;
        }
    }

    /**
     * 分发bot消息通知
     */
    public void dispatchBotMessageNotify(final AKBot akBot, final boolean isVoiceNoticeNeeded) {
        // A null bot logs and returns before any avatar work starts.
        if (akBot == null) {
            Log.w("NoticeManager", "illegal bot null user");
            return;
        }
        // Local notifications are skipped only when both hold: the app is in the background and
        // the push manager reports the away status. In the foreground the notification goes ahead
        // whatever the online status.
        if (AKApplication.isAppInBackground
                && AKPushManager.Companion.getInstance().onlineStatusAway()) {
            Log.i("NoticeManager", "app in background, ignore local notification.");
            return;
        }

        // Fallback drawable for the avatar loader when the bot's avatar key yields no image.
        int id = R.drawable.ic_default_channel;

        // The avatar loads on an io thread and the callbacks run on the main thread. The
        // notification is built only in onNext, so a failed load ends in onError with a stack
        // trace and nothing is shown.
        GlideImageManager.getInstance().getAvatarBitmap(context, akBot.avatarKey, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Bitmap>() {

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Reads the session unread count under the bot's jid. A count of 0 is
                        // raised to 1, so the text reads "1 new message" instead of 0 when the
                        // session count has not caught up yet.
                        int count = SessionManager.getInstance().getUnread(AkeyChatUtils.getBotJid(akBot.name));
                        if (count == 0) {
                            count = 1;
                        }

                        Log.i("NoticeManager",
                                "unread message,in notice" + akBot.botID + "unread msg count+" + count);
                        Context ctxt = BroadcastHelper.get();

                        // This intent names the chat screen. showNotification wraps it inside a
                        // JumpActivity intent, so the tap goes through JumpActivity first.
                        Intent intent = new Intent(NoticeManager.this.context, ChatActivity.class);
                        intent.putExtra("aim_user", akBot.name);
                        intent.putExtra("message.prop.chattype", "bot");
                        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                        String ticker = akBot.nick + ResourceUtils.getString(ctxt, R.string.get_a_new_message);
                        String content = ResourceUtils.getString(ctxt, R.string.x_new_message, count);

                        // Extra set on every target intent in this class to mark that the screen
                        // was opened from a notification.
                        intent.putExtra("notice_content_intent_flag", true);

                        // Uses the shared id 2 slot, so this replaces any chat notification
                        // already shown there. Arguments after the intent: not auto-cancel,
                        // isOnGoing true (clearable), the voice flag from the caller, and normal
                        // posting without repost.
                        showNotification("message_notice_tag",
                                2, bitmap,
                                akBot.nick, content, ticker, intent, false, true, true,
                                isVoiceNoticeNeeded, false, false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 分发频道消息通知
     */
    public void dispatchChannelMessageNotify(final AKChannel channel, final boolean isVoiceNoticeNeeded) {
        // Follows the same steps as the bot path. Only the jid helper and chattype "channel"
        // differ.
        if (channel == null) {
            Log.w("NoticeManager", "illegal channel null user");
            return;
        }
        if (AKApplication.isAppInBackground
                && AKPushManager.Companion.getInstance().onlineStatusAway()) {
            Log.i("NoticeManager", "app in background, ignore local notification.");
            return;
        }

        int id = R.drawable.ic_default_channel;

        // A failed avatar load only prints the error, so no notification is shown for this channel
        // message.
        GlideImageManager.getInstance().getAvatarBitmap(context, channel.avatarKey, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Bitmap>() {

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // As in the bot path, an unread count of 0 is shown as 1 instead of
                        // clearing the notification.
                        int count = SessionManager.getInstance().getUnread(AkeyChatUtils.getChannelJid(channel.name));
                        if (count == 0) {
                            count = 1;
                        }

                        Log.i("NoticeManager",
                                "unread message,in notice" + channel.channelID + "unread msg count+" + count);
                        Context ctxt = BroadcastHelper.get();

                        Intent intent = new Intent(NoticeManager.this.context, ChatActivity.class);
                        intent.putExtra("aim_user", channel.name);
                        intent.putExtra("message.prop.chattype", "channel");
                        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                        String ticker = channel.nick + ResourceUtils.getString(ctxt, R.string.get_a_new_message);
                        String content = ResourceUtils.getString(ctxt, R.string.x_new_message, count);

                        intent.putExtra("notice_content_intent_flag", true);

                        // Shares the id 2 slot with all other chat notifications, so a channel
                        // message replaces whatever chat notification is there.
                        showNotification("message_notice_tag",
                                2, bitmap,
                                channel.nick, content, ticker, intent, false, true, true,
                                isVoiceNoticeNeeded, false, false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Looks up the feedback session by channel name and returns when the session is missing or the
     * account does not support feedback. The log line evaluates supportFeedback a second time.
     */
    public void dispatchFdMessageNotify(String mChannelName, boolean noSound, boolean isVoiceNoticeNeeded) {
        final AKSessionBean akSessionBean = SessionManager.getInstance().
                getFeedbackSessionMap().get(mChannelName);
        if (akSessionBean == null
                || !AccountManager2.getInstance().supportFeedback()) {
            Log.w("NoticeManager", "dispatchFdMessageNotify null akSessionBean or support " + AccountManager2.getInstance().supportFeedback());
            return;
        }
        if (AKApplication.isAppInBackground
                && AKPushManager.Companion.getInstance().onlineStatusAway()) {
            Log.i("NoticeManager", "app in background, ignore local notification.");
            return;
        }
        int id = R.drawable.feedback_icon_draw;
        // Passes the fixed key "www" as the avatar key, so the image comes from the loader's
        // handling of that key or from the feedback drawable fallback.
        GlideImageManager.getInstance().getAvatarBitmap(this.context, "www", id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Unlike the bot and channel paths, an unread count of 0 clears the
                        // notification keyed by the session id and posts nothing.
                        int count = akSessionBean.getUnread();

                        Log.i("NoticeManager", "dispatchIMMessageNotify count :"
                                + count);
                        if (count == 0) {
                            clearIMMessageNotify(akSessionBean.getSessionId());
                            return;
                        }

                        Log.i("NoticeManager",
                                "unread message,in notice" + mChannelName + "unread msg count+" + count);
                        Context ctxt = BroadcastHelper.get();

                        Intent intent = new Intent(NoticeManager.this.context, ChatActivity.class);

                        intent.putExtra("aim_user", mChannelName);
                        intent.putExtra("message.prop.chattype", "feedback");
                        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                        String content;
                        // With normal feedback support, the text includes the server's enterprise
                        // id and the count. Otherwise it includes only the count. The same text is
                        // used as the ticker.
                        if (AccountManager2.getInstance().supportNormalFeedback()) {
                            content = ResourceUtils.getString(NoticeManager.this.context, R.string.feedback_notify_hint,
                                    AccountManager2.getInstance().getServer().getEnterpriseId(), count);
                        } else {
                            content = ResourceUtils.getString(NoticeManager.this.context, R.string.feedback_notify_hint1, count);
                        }
                        String ticker = content;
                        intent.putExtra("notice_content_intent_flag", true);
                        // The title is the feedback session's nick name. noSound goes into the
                        // isEncrypted position of showNotification's arguments, and
                        // isVoiceNoticeNeeded is passed through.
                        showNotification("message_notice_tag",
                                2, bitmap,
                                akSessionBean.getFeedbackSession().getNickName(), content, ticker, intent, false, true, noSound,
                                isVoiceNoticeNeeded, false, false);
                        // Posted after showNotification returns, even when showNotification
                        // returned early because the normal-message switch is off.
                        EventBusUtils.sendEvent(new FeedbackMessageEvent());

                    }
                });
    }

    /**
     * Skips the notification when this group is the chat currently open. When the message names @
     * targets, the notification goes ahead only if the list's string form contains the own
     * username, which is a substring match. A null or empty target list always goes ahead, for
     * example a reply or an attention message.
     */
    public void dispatchGroupAtMsg(String user, String groupName, ChatMessage message) {
        String id = AKApplication.getsCurrentChatUser();
        if (id == null
                || !id.equals(groupName)) {
            if (message.getmBeAtJidsList() != null && message.getmBeAtJidsList().size() > 0 &&
                    !message.getmBeAtJidsList().toString().contains(AccountManager2.getInstance().getUsername())) {
                Log.w("NoticeManager", "not me need not dispatch at message notice");
            } else {
                Group group = GroupManager.getInstance().getGroupBySimpleName(groupName.split("@")[0]);
                // The sender is resolved through the group's member list. If the group or member
                // is unknown, null is passed and dispatchIMGroupAtMessageNotify returns at its
                // null check. getMemberByJID is called twice for the same user.
                dispatchIMGroupAtMessageNotify(group, group != null && group.getMemberByJID(user) != null
                        ? group.getMemberByJID(user).getUser() : null, false,
                        message);
            }
        } else {
            Log.w("NoticeManager", "new at-message notice from " + user + " won't dispatch");
        }
    }

    /**
     * Checks background/away first, then skips the group currently open in the chat screen.
     */
    public void dispatchGroupMsg(String user, String groupName, boolean noSound) {
        if (AKApplication.isAppInBackground
                && AKPushManager.Companion.getInstance().onlineStatusAway()) {
            Log.i("NoticeManager", "app in background, ignore local notification.");
            return;
        }
        String id = AKApplication.getsCurrentChatUser();
        if (id == null
                || !id.equals(groupName)) {
            Log.d("NoticeManager", "new message notice from " + user + " dispatch");
            Group group = GroupManager.getInstance().getGroupBySimpleName(groupName.split("@")[0]);
            User tmpUser = null;
            if (group != null && group.getMemberByJID(user) != null) {
                tmpUser = group.getMemberByJID(user).getUser();
            }
            // Messages whose sender is the logged-in account produce no notification.
            if (tmpUser != null && AccountManager2.getInstance().getUsername().equals(tmpUser.getName())) {
                return;
            }
            // tmUser can be null here when the sender is not a known member. The callee then logs
            // and returns.
            dispatchIMGroupMessageNotify(
                    group, tmpUser, false,
                    noSound);
        } else {
            Log.i("NoticeManager", "new message notice from " + user + " won't dispatch");
        }
    }

    /**
     * 分发圈群@ 消息通知
     */
    public void dispatchIMGroupAtMessageNotify(final Group group,
                                               final User user, final boolean addHash, final ChatMessage message) {
        // Requires both the group and the sender. A group with push status true counts as muted
        // and returns before the background check. There is no unread-count check on this path.
        if (group == null || user == null) {
            Log.w("NoticeManager", "dispatchIMGroupMessageNotify null user");
            return;
        }
        if (group.getPushStatus()) {
            return;
        }
        if (AKApplication.isAppInBackground
                && AKPushManager.Companion.getInstance().onlineStatusAway()) {
            Log.i("NoticeManager", "app in background, ignore local notification.");
            return;
        }

        Log.i("NoticeManager", "unread message,in notice," + group.getName());
        Intent intent = new Intent(this.context, GroupChatActivity.class);
        intent.putExtra("message.prop.chattype",
                "group");
        intent.putExtra("aim_group", group.getName());
        // The triggering message rides along as the at_msg extra next to the group name.
        intent.putExtra("at_msg", message);
        intent.putExtra("start_mode_key",
                AKeyManager.isSecurity());
        intent.putExtra("notice_content_intent_flag", true);
        Context ctxt = BroadcastHelper.get();
        // The text starts with the sender's remark name when set, otherwise the display name.
        StringBuilder content = new StringBuilder();
        if (!StringUtils.empty(user.getRemarkNickName())) {
            content.append(user.getRemarkNickName());
        } else {
            content.append(user.getDisplayName());
        }

        // Suffix order: a reply wins over an attention mark, which wins over a plain @ mention.
        // Only the plain case gets a literal "@" before the string resource.
        if (!TextUtils.isEmpty(message.getReplyInfo())) {
            content.append(ResourceUtils.getString(ctxt, R.string.x_at_ref_you));
        } else if ("attention".equals(message.getmAttention())) {
            content.append(ResourceUtils.getString(context, R.string.update_blackboard));
        } else {
            content.append("@").append(ResourceUtils.getString(ctxt, R.string.x_at_you));
        }
        // The ticker is fixed here, before the message body is appended below, so it holds only
        // "name + suffix" while the content may go on with " : body".
        String ticker = content.toString();

        // Gender picks the fallback avatar. Null or "default_sex" gives the generic avatar and
        // "Male" gives the male one. Any other value, "Female" or an unexpected string alike,
        // gives the female one.
        int id = user.getGender() == null
                || "default_sex".equals(user.getGender()) ? R.drawable.ic_user_avatar
                : "Male".equals(user.getGender()) ? R.drawable.ic_default_male
                : R.drawable.ic_default_female;
        // Burn-after-read and raw-encrypted messages show a placeholder instead of the text. Only
        // messages whose security is "plain" show their content. Any other security value adds no
        // body.
        if ("burn_after_read".equals(message.getDestroy())) {
            content.append(" : ").append(ResourceUtils.getString(context, R.string.this_is_should_burn_msg));
        } else if (IMMessage.isRawEncryption(message)) {
            content.append(" : ").append(ResourceUtils.getString(context, R.string.this_is_should_encrypt_msg));
        } else if ("plain".equals(message.getSecurity())) { //安全模式下没有正文信息
            content.append(" : ").append(message.getContent());
        }
        // The avatar request uses the group avatar URI but falls back to the sender's gender
        // drawable, not a group drawable.
        int finalId = id;
        GlideImageManager.getInstance().getAvatarBitmap(this.context, GlideImageManager.getInstance().getGroupAvatarUri(group), finalId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Bitmap>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Sound and vibration are requested only when the group is not in
                        // continuous-IM mode. addHash takes the isEncrypted position, and the id 2
                        // slot is shared with the other chat notifications.
                        showNotification("message_notice_tag",
                                2, bitmap,
                                group.getNickName(),
                                content.toString(), ticker, intent, false, true, addHash, !ImUtils.isContinuousIm(group.getName()), false,
                                false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 收到非ucall 的其他消息
     */
    public void dispatchIMGroupMessageNotify(final Group group,
                                             final User user, final boolean addHash, final boolean noSound) {
        // There is no background/away check here. dispatchGroupMsg makes that check before calling
        // in.
        if (group == null || user == null) {
            Log.w("NoticeManager", "dispatchIMGroupMessageNotify null user");
            return;
        }
        // Push status true means the group is muted for notifications.
        if (group.getPushStatus()) {
            Log.w("NoticeManager", "group set push status is true");
            return;
        }

        // With no unread messages this returns without clearing anything, unlike the single-chat
        // path.
        int count = SessionManager.getInstance().getUnread(group.getName());
        if (count == 0) {
            return;
        }

        Log.i("NoticeManager", "unread message,in notice," + group.getName() + ",unread msg count:" + count);
        Intent intent = new Intent(this.context, GroupChatActivity.class);
        intent.putExtra("message.prop.chattype",
                "group");
        intent.putExtra("aim_group", group.getName());
        intent.putExtra("start_mode_key",
                AKeyManager.isSecurity());
        intent.putExtra("notice_content_intent_flag", true);
        Context ctxt = BroadcastHelper.get();
        // Prefers the member's in-group display name and falls back to the user's general display
        // name when the member record is missing.
        GroupUser groupUser = group.getMemberByName(user.getName());
        String displayName = null;
        if (groupUser != null) {
            displayName = groupUser.getDisplayName();
        } else {
            displayName = user.getDisplayName();
        }
        String ticker = displayName + ResourceUtils.getString(ctxt, R.string.get_a_new_message);

        final String content = ResourceUtils.getString(ctxt, R.string.x_new_message, count);
        GlideImageManager.getInstance().getAvatarBitmap(this.context, GlideImageManager.getInstance().getGroupAvatarUri(group), R.drawable.ic_default_group)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Bitmap>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // noSound goes into the noPost position. When it is true the ticker is
                        // left unset, and isEncrypt in showNotification becomes false, so the
                        // silent low-importance channel is used.
                        showNotification("message_notice_tag",
                                2, bitmap,
                                group.getNickName(),
                                content, ticker, intent, false, true, addHash,
                                !ImUtils.isContinuousIm(group.getName()), noSound, false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 收到非ucall 的其他消息
     */
    public void dispatchIMMessageNotify(final User user, final boolean isEnText,
                                        final boolean isUnStableChatNoticeMessage, final boolean isVoiceNoticeNeeded) {
        // One method serves normal single chats and unstable chats, chosen by
        // isUnStableChatNoticeMessage. Both go through the background/away guard first.
        if (user == null) {
            Log.w("NoticeManager", "dispatchIMMessageNotify null user");
            return;
        }
        if (AKApplication.isAppInBackground
                && AKPushManager.Companion.getInstance().onlineStatusAway()) {
            Log.i("NoticeManager", "app in background, ignore local notification.");
            return;
        }

        int id = user.getGender() == null || "default_sex".equals(user.getGender()) ? R.drawable.ic_user_avatar
                : "Male".equals(user.getGender()) ? R.drawable.ic_default_male
                : R.drawable.ic_default_female;
        // The avatar comes from the user's thumbnail, with the gender drawable picked above as
        // fallback.
        GlideImageManager.getInstance().getAvatarBitmap(this.context, user.getHeadImgThumb(), id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        int count;
                        // The mute check for a single chat runs inside onNext, after the avatar
                        // has loaded, so a muted user still costs one image load.
                        if (!isUnStableChatNoticeMessage) {
                            if (user.getPushStatus()) {
                                return;
                            }
                            count = SessionManager.getInstance().getUnread(user.getJID());
                        } else {
                            // For unstable chats the count is the total of unread unstable
                            // messages across all peers, not just this user.
                            count = UnstableChatManager.getIntance()
                                    .getUnStableMsgCountByWithAndReadStatus("unread");
                        }
                        Log.i("NoticeManager", "dispatchIMMessageNotify count :"
                                + count);
                        // Zero unread clears instead of posting. A normal chat cancels both the
                        // jid-hash notification and the shared id 2 slot; an unstable chat cancels
                        // only the id 3 slot.
                        if (count == 0) {
                            if (!isUnStableChatNoticeMessage) {
                                clearIMMessageNotify(user.getName());
                                clearMessageNotify();
                            } else {
                                clearUnstableMessageNotify();
                            }
                            return;
                        }

                        Log.i("NoticeManager", "unread message,in notice" + user.getJID()
                                + "unread msg count+" + count);
                        Context ctxt = BroadcastHelper.get();
                        String content = null;
                        String ticker = null;
                        // Stays -1 only when neither branch below runs. In that case intent is
                        // also null and the method returns before posting.
                        int id = -1;
                        Intent intent = null;
                        // Normal chats open ChatActivity in slot 2. Unstable chats open
                        // NewUnStableChatActivity in slot 3, but only while an active unstable
                        // chat id exists; otherwise nothing is shown.
                        if (!isUnStableChatNoticeMessage) {
                            intent = new Intent(NoticeManager.this.context, ChatActivity.class);
                            String fromJid = user.getJID();
                            intent.putExtra("aim_user", fromJid);
                            intent.putExtra("message.prop.chattype", "single");
                            intent.putExtra("start_mode_key",
                                    AKeyManager.isSecurity());
                            ticker = user.getDisplayName()
                                    + ResourceUtils.getString(ctxt, R.string.get_a_new_message);

                            content = ResourceUtils.getString(ctxt, R.string.x_new_message, count);
                            id = 2;
                        } else if (UnstableChatManager.getIntance().getmActiveUnstableChatID() != null) {
                            intent = new Intent(NoticeManager.this.context, NewUnStableChatActivity.class);
                            intent.putExtra("message.prop.chattype",
                                    "unstable");
                            // The key passed to the unstable screen comes from the owner lookup
                            // between the own jid and the peer jid. The log line below repeats the
                            // same lookup.
                            String key = UnstableChatManager.getIntance().getUnstableChatOwner(UserManager
                                    .getInstance().getUserMe().getJID(), user.getJID());
                            intent.putExtra("unstable.key", key);
                            intent.putExtra("aim_user", user.getJID());
                            ticker = user.getDisplayName()
                                    + ResourceUtils.getString(ctxt, R.string.get_a_new_unstablemessage);

                            content = ResourceUtils.getString(ctxt, R.string.x_new_unstablemessage, count);
                            id = 3;
                            Log.i("NoticeManager", "dispatchIMMessageNotify owner :" +
                                    UnstableChatManager.getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(),
                                            user.getJID()) + " with:" + user.getJID()
                                    + " notice id :" + id);
                        }
                        if (intent == null) {
                            return;
                        }
                        intent.putExtra("notice_content_intent_flag", true);
                        // isEnText takes the isEncrypted position. The title is the user's display
                        // name.
                        showNotification("message_notice_tag",
                                id, bitmap,
                                user.getDisplayName(), content, ticker, intent, false, true, isEnText,
                                isVoiceNoticeNeeded, false, false);
                    }
                });
    }

    /**
     * Assumes the message carries a NotificationBean, since no null check is made before its type
     * is read. Title and text both come from NotificationManger.
     */
    public void dispatchNotificationNotify(ChatMessage message, boolean isVoiceNoticeNeeded) {
        if (AKApplication.isAppInBackground
                && AKPushManager.Companion.getInstance().onlineStatusAway()) {
            Log.i("NoticeManager", "app in background, ignore local notification.");
            return;
        }
        int id = -1;
        Intent intent = new Intent(context, NotificationListActivity.class);
        NotificationBean notificationBean = message.getNotificationBean();
        String notificationType = notificationBean.getNotificationType();
        String title = NotificationManger.Companion.getInstance().getSystemNoticeTile(notificationType);
        String content = NotificationManger.Companion.getInstance().parseNotificationBean2Hint(notificationBean, notificationType, false);
        // The large icon is decoded synchronously on the calling thread, not loaded through the
        // avatar loader.
        Bitmap big_bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_session_notice);

        // FLAG_ACTIVITY_CLEAR_TOP makes an existing NotificationListActivity come forward and
        // clears the activities above it, instead of opening a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        id = 9;
        intent.putExtra("notice_content_intent_flag", true);
        // Posted under "notification_notice_tag" with id 9 and auto-cancel on, so a tap removes
        // it. The content doubles as the ticker.
        showNotification("notification_notice_tag",
                id, big_bitmap,
                title, content, content, intent, true, true, false, isVoiceNoticeNeeded, false, false);

        // The bitmap is recycled right after showNotification returns.
        if (big_bitmap != null && !big_bitmap.isRecycled()) {
            big_bitmap.recycle();
        }
    }


    /**
     * Clears any video/voice call notification first. There is no background/away guard here, so
     * only the normal-message switch in showNotification can stop it.
     */
    public void dispatchSecuritySessionCallNotify(String mTheOtherSiteJid) {
        clearVVCallNotify();
        // This local context shadows the field and is used only for the string lookups. The intent
        // and bitmap below use this.context.
        Context context = BroadcastHelper.get();
        String content = ResourceUtils.getString(context, R.string.notice_security_session);
        Intent dstIntent;
        dstIntent = new Intent(this.context,
                NewUnStableChatActivity.class);
        dstIntent.putExtra("message.prop.chattype",
                "unstable");
        String key = UnstableChatManager.getIntance().getUnstableChatOwner(UserManager
                .getInstance().getUserMe().getJID(), mTheOtherSiteJid);
        dstIntent.putExtra("unstable.key", key);
        dstIntent.putExtra("aim_user", mTheOtherSiteJid);
        // NEW_TASK with SINGLE_TOP lets the screen start from a non-activity context and reuses it
        // when it is already on top.
        dstIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        dstIntent.putExtra("notice_content_intent_flag", true);

        Bitmap big_bitmap = BitmapFactory.decodeResource(
                this.context.getResources(), DrawableRes2.app_logo);
        String title = ResourceUtils.getString(context, R.string.app_name);

        // The app logo is scaled to 80x80 pixels. isOnGoing false makes showNotification set
        // FLAG_NO_CLEAR, and this tag is one of the two excluded from sound.
        showNotification("security_session_call_tag",
                6, Bitmap.createScaledBitmap(big_bitmap, 80, 80, true),
                title, content, null, dstIntent, false, false, false, false, false, false);
    }

    /**
     * Needs call info and a caller in the contact list. Either one missing logs and returns, as
     * does the background/away guard.
     */
    public void dispatchUnStableInCallNotify(UnStableCallInfo mUnStableCallInfo) {
        if (mUnStableCallInfo == null) {
            Log.w("NoticeManager", "dispatchUnStableInCallNotify null mUnStableCallInfo");
            return;
        }
        if (AKApplication.isAppInBackground
                && AKPushManager.Companion.getInstance().onlineStatusAway()) {
            Log.i("NoticeManager", "app in background, ignore local notification.");
            return;
        }
        User user = UserManager.getInstance().getUserIncontacters(mUnStableCallInfo.getJID());
        if (user == null) {
            Log.w("NoticeManager", "dispatchUnStableInCallNotify null user");
            return;
        }
        Context context = this.context;
        Intent intent = new Intent();
        intent.setClass(context, UnStableInCallScreen.class);
        // The whole call-info object is put into the intent, so UnStableInCallScreen gets the
        // state and jid back from it.
        intent.putExtra("unstablecallinfo_key", mUnStableCallInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notice_content_intent_flag", true);
        String he = ResourceUtils.getString(context, R.string.he);
        int id = 0;

        id = user.getGender() == null
                || "default_sex".equals(user.getGender()) ? R.drawable.ic_user_avatar
                : "Male".equals(user.getGender()) ? R.drawable.ic_default_male
                : R.drawable.ic_default_female;

        if (user.getGender() != null && user.getGender().equals("Female")) {
            he = ResourceUtils.getString(context, R.string.her);
        }
        String ticker = null;
        String content = null;
        // Only two call states give a notification: "callstate_recvinvite" and
        // "callstate_calling". Their ticker and content texts differ. Any other state returns with
        // nothing posted.
        if ("callstate_recvinvite"
                .equals(mUnStableCallInfo.getState())) {
            ticker = ResourceUtils.getString(context, R.string.there_is) + user.getDisplayName()
                    + ResourceUtils.getString(context, R.string.the) + ResourceUtils.getString(context, R.string.unstablechatcall_state_unstablechatcalling1);
            content = ResourceUtils.getString(context, R.string.unstablechatcall_state_incoming);
        } else if ("callstate_calling"
                .equals(mUnStableCallInfo.getState())) {
            ticker = ResourceUtils.getString(context, R.string.unstablechatcall_state_unstablechatcalling)
                    + user.getDisplayName()
                    + ResourceUtils.getString(context, R.string.the)
                    + ResourceUtils.getString(context, R.string.unstablechatcall_state_unstablechatcalling1);
            content = ResourceUtils.getString(context, R.string.unstablechatcall_state_incoming1);
        } else {
            return;
        }

        // The title falls back to the account name when the display name is null.
        final String title = user.getDisplayName() != null ? user
                .getDisplayName() : user.getName();
        final String finalTicker = ticker;
        final String finalContent = content;
        GlideImageManager.getInstance().getAvatarBitmap(this.context, user.getHeadImgThumb(), id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Slot 5 under "unstable_ucall_notice_tag"; showNotification adds a
                        // timestamp extra only for this tag. isOnGoing false makes the
                        // notification non-clearable.
                        showNotification("unstable_ucall_notice_tag",
                                5, bitmap,
                                title, finalContent, finalTicker, intent, false, false, false,
                                false, false, false);
                    }
                });
    }

    /**
     * Replaces any earlier call notification in slot 7. scope is shown as the notification text.
     */
    public void dispatchVVCallNotify(String scope, boolean isVideo) {
        clearVVCallNotify();
        Context ctxt = BroadcastHelper.get();
        String content = scope;
        Intent dstIntent = null;
        // Video calls open ThreeTeeCallActivity with the restore purpose. Voice calls open
        // CallActivity with "voip_p2p_call".
        if (isVideo) {
            dstIntent = new Intent(this.context, ThreeTeeCallActivity.class);
            dstIntent.putExtra("purpose", ActionConstants.restorePurpose);
        } else {
            dstIntent = new Intent(this.context, CallActivity.class);
            dstIntent.putExtra("start_purpose", "voip_p2p_call");
        }

        dstIntent.putExtra("notice_content_intent_flag", true);

        Bitmap big_bitmap = BitmapFactory.decodeResource(this.context.getResources(),
                DrawableRes2.app_logo);
        String title = ResourceUtils.getString(ctxt, R.string.app_name);

        // As with the security-session call, the logo is scaled to 80x80 and FLAG_NO_CLEAR is set.
        // The "vv_call_tag" tag keeps sound off.
        showNotification("vv_call_tag",
                7, Bitmap.createScaledBitmap(big_bitmap, 80, 80, true),
                title, content, null, dstIntent, false, false, false, false, false, false);
    }

    /**
     * Cancels the earlier notification with this id, then returns a built Notification. Because
     * needReposted is true, buildNotification does not call notify for this tag, so the caller
     * posts it. The normal-message switch is not checked here.
     */
    public Notification dispatchVoipCallNotify(Context context, String scope, int id) {
        clearVoipCallNotify(id);
        String content = scope;
        Intent dstIntent = new Intent(this.context, CallActivity.class);

        dstIntent.putExtra("notice_content_intent_flag", true);

        Bitmap big_bitmap = BitmapFactory.decodeResource(this.context.getResources(),
                DrawableRes2.app_logo);
        // The title string comes from the context argument, while the intent and logo use the
        // field context.
        String title = ResourceUtils.getString(context, R.string.app_name);

        return buildNotification("vv_call_tag",
                id, Bitmap.createScaledBitmap(big_bitmap, 80, 80, true),
                title, content, null, dstIntent, false, false, false, false, false, true);
    }

    /**
     * "wait_reply" gives a fixed "request sent" text. "allow_join_group_1" and
     * "reject_join_group_1" give the operator name plus an agree or reject phrase. Any other
     * status returns null. The operator comes from the "ownernickname" key of the addtional JSON.
     * When that JSON parses to null, a generic owner-or-manager string is used.
     */
    public String generateGroupRequestNotifyContent(Notice mCurrentNotice) {
        if (mCurrentNotice == null) {
            return null;
        }
        String status = mCurrentNotice.getStatus();
        if ("wait_reply".equals(status)) {
            return StringUtils.getStrByResId(R.string.notice_content_group_requested);
        }
        JSONObject jsonObject = JSON.parseObject(mCurrentNotice.getAddtional());
        String operator = StringUtils.getStrByResId(R.string.owner_or_manager);
        if (jsonObject != null) {
            operator = jsonObject.getString("ownernickname");
        }
        String requestReply = null;
        if ("allow_join_group_1".equals(status)) {
            requestReply = operator + StringUtils.getStrByResId(R.string.xx_agree_your_join_request);
        } else if ("reject_join_group_1".equals(status)) {
            requestReply = operator + StringUtils.getStrByResId(R.string.xx_reject_your_join_request);
        }
        return requestReply;
    }

    /**
     * Returns 0 both when the helper is missing and when nothing matches. Logging params prints
     * the array reference, not its contents.
     */
    public int getCount(String sql, String[] params) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "get count failed for null db helper,sql:" + sql
                    + ",args:" + params);
            return 0;
        }
        return dbHelper.getCount(sql, params);
    }

    /**
     * Picks one displayed notice whose type contains "friend" or "group", ordered by the time
     * string in descending order. The order is textual, because time is stored as a string.
     * Returns null when nothing matches or no helper is set.
     */
    public Notice getLastNotice() {
        return queryForObject(
                (cursor, index) -> {
                    return mapLastNotice(cursor, index);
                },
                "select * from im_notice where dispStatus=? and (type like \"%friend%\" or type like \"%group%\") order by time desc limit 1 ",
                new String[]{"display"});
    }

    /**
     * 根据_id获得通知
     */
    public Notice getNoticeById(String _id) {
        // Looks up one notice by its _id.
        return queryForObject(
                (cursor, index) -> {
                    return mapNoticeById(cursor, index);
                },
                "select * from im_notice where _id=?",
                new String[]{_id});
    }

    /**
     * 通过with 获取通知
     */
    public List<Notice> getNoticeByWith(String with) {
        // Returns every notice for this peer except hidden ones. Without a helper the result is
        // null, not an empty list.
        return queryForList((cursor, index) -> {
                    return mapNoticeByWith(cursor, index);
                },
                "SELECT * FROM im_notice WHERE with =? AND dispStatus !=? ",
                new String[]{with, "hide"});
    }

    /**
     * Returns the stored call user, which is null unless something has assigned it.
     */
    public User getmCurrentCallUser() {
        return currentCallUser;
    }

    /**
     * Must run before any database method does real work. Calling it again replaces the helper
     * without closing the old one.
     */
    public void init(DatabaseHelper helper) {
        this.dbHelper = helper;
    }

    /**
     * -1 means failure, both for a missing helper and, by the same convention, for a failed
     * insert. newAddFriendRequestNotice treats values above 0 as success.
     */
    public long insert(String table, ContentValues values) {
        if (dbHelper != null) {
            return dbHelper.insert(table, values);
        } else {
            Log.w("NoticeManager", "db helper is null,insert failed");
            return -1;
        }
    }

    /**
     * Reports the system-level notification permission for the whole app, not the state of a
     * single channel.
     */
    public boolean isAllowSendNotification() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * 判断通知是否存在
     */
    public synchronized boolean isNoticeExists(String with, String type,
                                               String src, String status) {
        // With a src, the match also needs the same src and status. Without one, only with and
        // type are matched and status is ignored. Hidden rows never count in either case.
        if (dbHelper == null) {
            Log.w("NoticeManager", "db helper is null");
            return false;
        }
        if (src != null) {
            return dbHelper
                    .isExistsBySQL(
                            "select _id from im_notice where with =? and type = ? and dispStatus<>? and src=? and status=?",
                            new String[]{with, type, "hide", src,
                                    status});
        } else {
            return dbHelper
                    .isExistsBySQL(
                            "select _id from im_notice where with =? and type = ? and dispStatus<>?",
                            new String[]{with, type, "hide"});
        }
    }

    /**
     * The arguments are swapped in the query: other is matched against with and me against src.
     * Only a row with status "wait_handle" counts. A missing helper reads as false.
     */
    public boolean isSomebodyRequestJoinTheGroup(String other, String me) {
        String sql = "SELECT * FROM im_notice WHERE src=? AND with=? AND status=? ";
        return queryForObject((c, i) -> mapRequestNotice(c, i), sql,
                new String[]{me, other, "wait_handle"}) != null;
    }

    /**
     * Follows the same channel, sound and posting steps as showNotification, but skips the
     * normal-message switch check and returns the built Notification. With needReposted true the
     * notify calls below are skipped, so the caller decides when to post.
     */
    protected Notification buildNotification(String tag, int id, Bitmap LargePic, String title, String content, String ticker,
                                             Intent intent, boolean isAutoCancel, boolean isOnGoing, boolean isEncrypted,
                                             boolean isVoiceNoticeNeeded, boolean noPost, boolean needReposted) {
        // The target intent is carried as an extra inside a JumpActivity intent, keyed by the
        // fixed string in the next line. The tag is stored with it.
        Intent tmIntent = new Intent(context, JumpActivity.class);
        tmIntent.putExtra("TAG", tag);
        tmIntent.putExtra("anVtcF9pbnRlbnQ=", intent);
        if ("unstable_ucall_notice_tag".equals(tag)) {
            tmIntent.putExtra("timestamp", DateUtils.getCurDateLong());
        }
        // The request code is the hash of a random UUID, so each notification gets its own
        // PendingIntent. Otherwise FLAG_UPDATE_CURRENT would overwrite the extras of an older
        // pending notification that has the same request code and intent. FLAG_IMMUTABLE is added
        // from API 23.
        PendingIntent tmPandingIntent = PendingIntent.getActivity(
                context, UUID.randomUUID().hashCode(), tmIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        // Sound and vibration are on only when all hold: the privacy voice switch is on, voice is
        // needed, noPost is false, the desktop client is not online, and the tag is not one of the
        // two call tags. For example, with the desktop online this is false, so the "...false"
        // low-importance channel is used.
        boolean isEncrypt = AccountManager2.getInstance().getPrivacyMessageNoticeVoiceSwitch() & (isVoiceNoticeNeeded && !noPost)
                & !UserManager.getInstance().isMyDesktopOnLine() &
                !"vv_call_tag".equals(tag) &
                !"security_session_call_tag".equals(tag);
        final long VIBRATION_PATTERN[] = {0, 200, 300, 200};
        // The boolean is appended to the id, giving one channel for audible notices and one for
        // silent ones.
        String channelId = "imporatnt_channel_id" + isEncrypt;
        boolean isRingTone = false;
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int important = NotificationManager.IMPORTANCE_HIGH;
            if (!isEncrypt) {
                important = NotificationManager.IMPORTANCE_LOW;
            } else {
                try {
                    List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
                    boolean isExistChannel = false;
                    for (NotificationChannel channel : channelList) {
                        // Matching uses contains, so any existing id that includes the "...true"
                        // id counts.
                        if (channel.getId().contains(channelId)) {
                            isExistChannel = true;
                            // Once a channel exists, the app cannot change its sound. If the user
                            // has removed the ringtone, recreating the channel below does not
                            // bring it back, so a RingtoneMissingEvent is sent for message and
                            // system-notice tags.
                            if (channel.getSound() != null && !TextUtils.isEmpty(channel.getSound().getPath())) {
                                isRingTone = true;
                            } else {
                                isRingTone = false;
                            }
                            break;
                        }
                    }
                    Log.i("NoticeManager", "ringtone is " + isExistChannel + "*" + isRingTone + "*" + "message_notice_tag".equals(tag) + "*" + tag);
                    if (isExistChannel && !isRingTone && ("message_notice_tag".equals(tag)
                            || "notification_notice_tag".equals(tag))) {
                        EventBusUtils.sendEvent(new RingtoneMissingEvent());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // For an id that already exists, createNotificationChannel keeps the first importance,
            // lights and vibration and may update only the name. The settings set below take
            // effect only on first creation.
            NotificationChannel channel =
                    new NotificationChannel(channelId, ResourceUtils.getString(context, R.string.notice_channel), important);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(VIBRATION_PATTERN);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            // Before API 26 the channel id is ignored, and sound comes from the defaults set
            // below.
            builder = new NotificationCompat.Builder(context, "imporatnt_channel_id");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setColorized(true);
            builder.setColor(context.getResources().getColor(R.color.notification_bg));
        } else {
            builder.setSmallIcon(R.drawable.ic_logo_48x48);
            // PRIORITY_MAX is the pre-channel way to ask for heads-up display. From API 26 the
            // channel importance decides that.
            builder.setPriority(Notification.PRIORITY_MAX);
        }

        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setLargeIcon(LargePic);
        // The ticker is set only when the notification is to be announced, so noPost callers get
        // no ticker text.
        if (!noPost) {
            builder.setTicker(ticker);
        }
        // Default sound and vibration plus the pattern 0/200/300/200 ms are applied only for
        // audible notices. The channel carries the same pattern on API 26 and later.
        if (isEncrypt) {
            builder.setDefaults(Notification.DEFAULT_SOUND |
                    Notification.DEFAULT_VIBRATE);
            builder.setVibrate(VIBRATION_PATTERN);
        }

        builder.setAutoCancel(isAutoCancel);
        builder.setContentIntent(tmPandingIntent);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR is added when isOnGoing is false, so "clear all" leaves the notification
        // in place. Chat callers pass true and stay clearable; call callers pass false.
        if (!isOnGoing) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        // For message tags the notification goes to BadgeManager. On the manufacturer named in the
        // check below, that is the only path for message tags here. On other devices the message
        // is also posted by notify below, and then the screen is woken. On that manufacturer,
        // non-message tags are posted here unless needReposted is set, and the screen is not
        // woken.
        if ("message_notice_tag".equals(tag)) {
            BadgeManager.getSingleton().updateBadge(BroadcastHelper.get(), notification);
        } else if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !needReposted) {
            notificationManager.notify(tag, id, notification);
        }
        if (!"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            if (!needReposted) {
                notificationManager.notify(tag, id, notification);
            }
            AkeyChatUtils.wakeScreen(context);
        }
        return notification;
    }

    /**
     * Builds and posts a notification with the same steps as buildNotification, but returns
     * nothing. It first returns silently when the account's normal-message switch is off. Every
     * chat, group, bot, channel, feedback, system-notice and call dispatch in this class ends
     * here.
     */
    protected void showNotification(String tag, int id, Bitmap LargePic, String title, String content, String ticker,
                                    Intent intent, boolean isAutoCancel, boolean isOnGoing, boolean isEncrypted,
                                    boolean isVoiceNoticeNeeded, boolean noPost, boolean needReposted) {
        if (!AccountManager2.getInstance().isNormalMessageSwitch()) {
            return;
        }

        // The wrapper intent and random request code follow the same scheme as in
        // buildNotification, so tapping always goes through JumpActivity.
        Intent tmIntent = new Intent(context, JumpActivity.class);
        tmIntent.putExtra("TAG", tag);
        tmIntent.putExtra("anVtcF9pbnRlbnQ=", intent);
        if ("unstable_ucall_notice_tag".equals(tag)) {
            tmIntent.putExtra("timestamp", DateUtils.getCurDateLong());
        }
        PendingIntent tmPandingIntent = PendingIntent.getActivity(
                context, UUID.randomUUID().hashCode(), tmIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        // Same five-way condition as in buildNotification. For example, with the privacy voice
        // switch off, every notice goes to the silent "...false" channel.
        boolean isEncrypt = AccountManager2.getInstance().getPrivacyMessageNoticeVoiceSwitch() & (isVoiceNoticeNeeded && !noPost)
                & !UserManager.getInstance().isMyDesktopOnLine() &
                !"vv_call_tag".equals(tag) &
                !"security_session_call_tag".equals(tag);
        final long VIBRATION_PATTERN[] = {0, 200, 300, 200};
        String channelId = "imporatnt_channel_id" + isEncrypt;
        boolean isRingTone = false;
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int important = NotificationManager.IMPORTANCE_HIGH;
            if (!isEncrypt) {
                important = NotificationManager.IMPORTANCE_LOW;
            } else {
                try {
                    List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
                    boolean isExistChannel = false;
                    for (NotificationChannel channel : channelList) {
                        if (channel.getId().contains(channelId)) {
                            isExistChannel = true;
                            if (channel.getSound() != null && !TextUtils.isEmpty(channel.getSound().getPath())) {
                                isRingTone = true;
                            } else {
                                isRingTone = false;
                            }
                            break;
                        }
                    }
                    Log.i("NoticeManager", "ringtone is " + isExistChannel + "*" + isRingTone + "*" + "message_notice_tag".equals(tag) + "*" + tag);
                    if (isExistChannel && !isRingTone && ("message_notice_tag".equals(tag)
                            || "notification_notice_tag".equals(tag))) {
                        EventBusUtils.sendEvent(new RingtoneMissingEvent());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            NotificationChannel channel =
                    new NotificationChannel(channelId, ResourceUtils.getString(context, R.string.notice_channel), important);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(VIBRATION_PATTERN);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context, "imporatnt_channel_id");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setColorized(true);
            builder.setColor(context.getResources().getColor(R.color.notification_bg));
        } else {
            builder.setSmallIcon(R.drawable.ic_logo_48x48);
            builder.setPriority(Notification.PRIORITY_MAX);
        }

        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setLargeIcon(LargePic);
        if (!noPost) {
            builder.setTicker(ticker);
        }
        if (isEncrypt) {
            builder.setDefaults(Notification.DEFAULT_SOUND |
                    Notification.DEFAULT_VIBRATE);
            builder.setVibrate(VIBRATION_PATTERN);
        }

        builder.setAutoCancel(isAutoCancel);
        builder.setContentIntent(tmPandingIntent);
        Notification notification = builder.build();
        if (!isOnGoing) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        // Same posting rules as in buildNotification. Message tags go to BadgeManager, and the
        // manufacturer check decides whether notify and wakeScreen also run.
        if ("message_notice_tag".equals(tag)) {
            BadgeManager.getSingleton().updateBadge(BroadcastHelper.get(), notification);
        } else if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !needReposted) {
            notificationManager.notify(tag, id, notification);
        }
        if (!"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            if (!needReposted) {
                notificationManager.notify(tag, id, notification);
            }
            AkeyChatUtils.wakeScreen(context);
        }
    }

    /**
     * 插入添加请求
     *
     * @param user:来的通知的联系人
     * @return id 如果大于0为成功
     */
    public long newAddFriendRequestNotice(User user) {
        // A new friend request is stored already marked read, with status "wait_accept" and
        // display status "display". Title and content both fall back to the account name when the
        // display name is empty.
        Notice notice = new Notice();
        notice.setReadStatus("read");
        notice.setWith(user.getJID());
        String displayName = user.getDisplayName();
        notice.setTitle(TextUtils.isEmpty(displayName) ? user.getName() : displayName);
        notice.setType("add_friend_notify");
        notice.setStatus("wait_accept");
        notice.setDispStatus("display");
        // timestamp and the time string come from two separate DateUtils calls.
        notice.setTimestamp(DateUtils.getRightTime());
        notice.setTime(DateUtils.getCurDateStr());
        notice.setContent(TextUtils.isEmpty(displayName) ? user.getName() : displayName);
        notice.setAvatarUrl(user.getHeadImgThumb());
        // Returns the insert result: a positive row id on success, -1 when no helper is set.
        return saveNotice(notice);
    }

    /**
     * A missing helper gives null rather than an empty list, so callers must null-check.
     */
    public <T> List<T> queryForList(DatabaseHelper.RowMapper<T> rowmapper, String sql, String[] params) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "queryForList is failed for null db helper");
            return null;
        }
        return dbHelper.queryForList(rowmapper, sql, params);
    }

    /**
     * A null result can mean no helper, no matching row, or a mapper that returned null.
     */
    public <T> T queryForObject(DatabaseHelper.RowMapper<T> rowMapper, String sql, String[] params) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "query for obj failed for null db helper,sql:" + sql
                    + ",args:" + params);
            return null;
        }
        return dbHelper.queryForObject(rowMapper, sql, params);
    }

    /**
     * A zero-delay timer on the io scheduler moves completeAddRequests off the calling thread. The
     * subscription has no error consumer.
     */
    @SuppressLint("CheckResult")
    public void refreshAddRequestAfterSubscribed(String username) {
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe((e) -> {
            completeAddRequests(username, e);
        });
    }

    /**
     * content is written only when non-empty, so an empty one leaves the column to the table
     * default. _id is not written, so the database assigns the key.
     */
    public long saveNotice(Notice notice) {
        Log.d("NoticeManager", "save notice:" + notice);
        ContentValues cv = new ContentValues();
        if (StringUtils.notEmpty(notice.getContent())) {
            cv.put("content", StringUtils.doEmpty(notice.getContent()));
        }
        cv.put("title", notice.getTitle());
        cv.put("type", notice.getType());
        cv.put("readStatus", notice.getReadStatus());
        cv.put("dispStatus", notice.getDispStatus());
        cv.put("with", notice.getWith());
        cv.put("status", notice.getStatus());
        cv.put("time", notice.getTime());
        cv.put("timestamp", notice.getTimestamp());
        cv.put("src", notice.getSrc());
        cv.put("addtional", notice.getAddtional());
        cv.put("avatar_url", notice.getAvatarUrl());
        return insert("im_notice", cv);
    }

    /**
     * 设置所有未读的为已读
     */
    public void setAllRead() {
        // Marks every unread notice as read in one update. "==" in the where clause is SQLite's
        // alternative equality operator.
        ContentValues values = new ContentValues();
        values.put("readStatus", "read");
        update("im_notice", values,
                "readStatus==?",
                new String[]{"unread"});
    }

    /**
     * Nothing runs until subscription. The update then runs on the subscriber's thread, emits true
     * once and completes. An exception thrown during the update is passed to onError by
     * Observable.create.
     */
    public Observable<Boolean> setAllReadWithRX() {
        return Observable.create((e) -> emitSetAllRead(e));
    }

    /**
     * Returns the helper's row count, or -1 when no helper is set. updateById returns 0 in that
     * case instead.
     */
    public int update(String table, ContentValues values, String whereClause,
                      String[] params) {
        if (dbHelper != null) {
            return dbHelper.update(table, values, whereClause, params);
        } else {
            Log.w("NoticeManager", "db helper is null,update failed");
            return -1;
        }
    }

    /**
     * 更新添加好友通知提示 修改状态
     *
     * @param jid     对方用户jid
     * @param tipInfo 提示信息
     */
    public void updateAddFriendNoticeTips(String jid, String tipInfo) {
        // First, add-friend notices whose status is either of the two stored codes are set back to
        // "wait_accept". Then the tip text is written into this peer's rows with status
        // "add_request". A missing helper or null jid logs and stops first.
        if (dbHelper == null || jid == null) {
            Log.w("NoticeManager", "some var is null ,update failed,with:"
                    + jid);
            return;
        }
        updateStatusByWithAndStatus(jid,
                "add_friend_notify", "wait_accept",
                "UkVKRUNU");
        updateStatusByWithAndStatus(jid,
                "add_friend_notify", "wait_accept",
                "UkVKRUNUED");
        ContentValues mCv = new ContentValues();
        mCv.put("content", tipInfo);
        update("im_notice", mCv,
                "with = ? and status=?", new String[]{jid,
                        "add_request"});
    }

    /**
     * A missing helper gives 0, the same as "no row with this id".
     */
    public int updateById(String table, String id, ContentValues values) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "update by id failed for null db helper,table:" + table + ",id:" + id
                    + ",values:" + values);
            return 0;
        }
        return dbHelper.updateById(table, id, values);
    }

    /**
     * 通过id更新content
     */
    public void updateContentById(String id, String content) {
        // Sets only the content of the row; a missing helper makes it a logged no-op.
        ContentValues values = new ContentValues();
        values.put("content", content);
        updateById("im_notice", id, values);
    }

    /**
     * 通过id更新显示状态
     */
    public void updateDispStatusById(String id, String dispStatus) {
        // Writes the given display status. getNoticeByWith and isNoticeExists skip rows set to
        // "hide".
        ContentValues values = new ContentValues();
        values.put("dispStatus", dispStatus);
        updateById("im_notice", id, values);
    }

    /**
     * 通过id更新通知的时间、类型和状态
     *
     * @param id
     * @param time 最新时间
     */
    public void updateNoticeById(String id, String time) {
        // Apart from the time, this also resets the row's type to "add_friend_notify" and its
        // status to "wait_accept". Calling it on any other kind of notice turns that notice into a
        // pending friend request.
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("type", "add_friend_notify");
        values.put("status", "wait_accept");
        updateById("im_notice", id, values);
    }

    /**
     * 更新阅读状态
     */
    public void updateReadStatusById(String id, String readStatus) {
        // Sets the read state of one row; setAllRead changes every unread row instead.
        ContentValues values = new ContentValues();
        values.put("readStatus", readStatus);
        updateById("im_notice", id, values);
    }

    /**
     * 通过id更新状态
     */
    public void updateStatusById(String id, String status) {
        // Writes the status only; type and time are left as they are.
        ContentValues values = new ContentValues();
        values.put("status", status);
        updateById("im_notice", id, values);
    }

    /**
     * Only displayed rows for this peer, source and type are changed; hidden ones keep their old
     * status. Returns the update count, which is -1 without a helper.
     */
    public int updateStatusByWithAndSrc(String with, String src,
                                        String typeNotice, String newStatus) {
        ContentValues values = new ContentValues();
        values.put("status", newStatus);
        int count = update(
                "im_notice",
                values,
                "with=? AND src=? AND type =? AND dispStatus=?",
                new String[]{with, src, typeNotice, "display"});
        Log.i("NoticeManager", "update notice result:" + count);
        return count;
    }

    /**
     * Same match as the four-argument form, but also replaces the addtional JSON.
     * generateGroupRequestNotifyContent reads the operator name from that JSON.
     */
    public int updateStatusByWithAndSrc(String with, String src,
                                        String typeNotice, String newStatus, String addtional) {
        ContentValues values = new ContentValues();
        values.put("status", newStatus);
        values.put("addtional", addtional);
        int count = update(
                "im_notice",
                values,
                "with=? AND src=? AND type =? AND dispStatus=?",
                new String[]{with, src, typeNotice, "display"});
        Log.i("NoticeManager", "update notice result:" + count);
        return count;
    }

    /**
     * Moves rows from oldStatus to newStatus for one peer and type. The count is only logged, not
     * returned.
     */
    public void updateStatusByWithAndStatus(String with, String typeNotice,
                                            String newStatus, String oldStatus) {
        ContentValues values = new ContentValues();
        values.put("status", newStatus);
        int count = update(
                "im_notice",
                values,
                "with=? AND type=?  AND status =?", new String[]{with,
                        typeNotice, oldStatus});
        Log.i("NoticeManager", "update notice result:" + count);
    }

    /**
     * 通过id更新时间
     */
    public void updateTimeById(String id, String time) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        updateById("im_notice", id, values);
    }

    /**
     * The timer tick value e is not used. The rows for this peer with status "add_request" become
     * "complete" and read. The refresh broadcast goes out even when no row changed.
     */
    private void completeAddRequests(String with, Long e) throws Exception {
        ContentValues values = new ContentValues();
        values.put("status", "complete");
        values.put("readStatus", "read");
        update("im_notice", values,
                "with = ? AND status=?", new String[]{with,
                        "add_request"});
        BroadcastHelper.sendRefreshNoticeBroadcast();
    }

    /**
     * Runs setAllRead synchronously, then signals a single true and completion.
     */
    private void emitSetAllRead(ObservableEmitter<Boolean> e) throws Exception {
        setAllRead();
        e.onNext(true);
        e.onComplete();
    }

    /**
     * The four mappers ignore the row index and all delegate to cursorToNotice, so every query
     * builds its Notice the same way.
     */
    private Notice mapLastNotice(Cursor cursor, int index) {
        return cursorToNotice(cursor);
    }

    private Notice mapNoticeById(Cursor cursor, int index) {
        return cursorToNotice(cursor);
    }

    private Notice mapNoticeByWith(Cursor cursor, int index) {
        return cursorToNotice(cursor);
    }

    private Notice mapRequestNotice(Cursor cursor, int index) {
        return cursorToNotice(cursor);
    }
}
