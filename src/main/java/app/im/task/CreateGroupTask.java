/*
 * Creates a group from a list of user JIDs on a worker thread, then on the main thread delivers
 * whatever the caller supplied to the new group. Every constructor goes through the first one,
 * which stores the activity, the member list, the message and goChat; the others then add user
 * JIDs, a filtered forward list or share data. onPostExecute checks its cases in a fixed order:
 * the purpose-driven transmit, then the listener branch, then sharing, then opening the chat or
 * sending directly. purpose, listener and dontGo are read only in onPostExecute, so set them
 * before the task finishes.
 */
package app.im.task;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import ak.im.listener.GroupCreateCallback;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.R;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.ActivityHost;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;

/**
 * Makes a group of the chosen users behind a progress dialog, then carries what the screen had
 * for it: a message, a shared file or share action, or the messages picked for forwarding. With a
 * listener the listener is told the new group; otherwise (unless told not to go) the new group's
 * chat opens and takes the message.
 */
public class CreateGroupTask extends AsyncTask<String, Void, Group> {
    private static final String TAG = "CreateGroupTask";
    private final IBaseActivity activity;
    private final List<String> members;
    private ChatMessage message;
    private Uri sharedUri;
    private String sharedMimeType;
    private String shareAction;
    private Intent originalIntent;
    private ArrayList<ChatMessage> forwardMessages;
    private final boolean goChat;
    private boolean dontGo;
    private String purpose;
    private GroupCreateCallback listener;

    /**
     * The member list is stored by reference, not copied. It is read later on the worker thread by
     * createGroup.
     */
    public CreateGroupTask(IBaseActivity activity, ArrayList<String> members, ChatMessage message, boolean goChat) {
        this.activity = activity;
        this.members = members;
        this.message = message;
        this.goChat = goChat;
    }

    public CreateGroupTask(IBaseActivity activity, ArrayList<String> members, ChatMessage message, boolean goChat, GroupCreateCallback listener) {
        this(activity, members, message, goChat);
        this.listener = listener;
    }

    /**
     * Starts from an empty list through the main constructor and then adds each user's JID. This
     * works because the final field still refers to a mutable ArrayList.
     */
    public CreateGroupTask(IBaseActivity activity, List<User> users, ChatMessage message, boolean goChat) {
        this(activity, new ArrayList<String>(), message, goChat);
        for (User u : users) members.add(u.getJID());
    }

    /**
     * Only the ChatMessage entries are kept; other IMMessage kinds are dropped. The cast of null
     * picks the main constructor among the overloads, and message stays null.
     */
    public CreateGroupTask(IBaseActivity activity, ArrayList<String> members, boolean goChat, ArrayList<IMMessage> messages) {
        this(activity, members, (ChatMessage) null, goChat);
        forwardMessages = new ArrayList<>();
        for (IMMessage m : messages) if (m instanceof ChatMessage) forwardMessages.add((ChatMessage) m);
    }

    /**
     * A non-null sharedUri makes the share path in onPostExecute send this file with its MIME
     * type.
     */
    public CreateGroupTask(IBaseActivity activity, ArrayList<String> members, Uri sharedUri, String sharedMimeType, boolean goChat, Intent originalIntent) {
        this(activity, members, (ChatMessage) null, goChat);
        this.sharedUri = sharedUri;
        this.sharedMimeType = sharedMimeType;
        this.originalIntent = originalIntent;
    }

    /**
     * A non-null shareAction also counts as shared; it is used only when sharedUri is null.
     */
    public CreateGroupTask(IBaseActivity activity, ArrayList<String> members, String shareAction, boolean goChat, Intent originalIntent) {
        this(activity, members, (ChatMessage) null, goChat);
        this.shareAction = shareAction;
        this.originalIntent = originalIntent;
    }

    public void setDontGo(boolean dontGo) {
        this.dontGo = dontGo;
    }

    public void setListener(GroupCreateCallback listener) {
        this.listener = listener;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    @Override
    protected void onPreExecute() {
        // onPostExecute dismisses this dialog on every outcome.
        activity.showPGDialog(R.string.please_wait);
    }

    @Override
    protected Group doInBackground(String... params) {
        // The worker thread is renamed only when a first parameter is passed.
        if (params.length > 0) Thread.currentThread().setName(params[0]);
        try {
            // Any exception turns into a null group, which onPostExecute handles as the failure
            // case.
            return GroupManager.getInstance().createGroup(members);
        } catch (Exception e) {
            Log.w(TAG, "create group failed," + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Group group) {
        // The dialog is dismissed before the branching, so both the failure path and every success
        // path close it.
        activity.dismissPGDialog();
        if (group == null) {
            activity.showToast(R.string.op_failed);
            if (listener != null) listener.onFailed();
            return;
        }
        Activity act = activity.getActivity();
        // target holds only the new group and is the destination list passed to each newTransform
        // call below.
        ArrayList<Object> target = new ArrayList<>();
        target.add(group);
        // When purpose equals this constant, the messages waiting in MessageManager are sent with
        // the last flag true. This runs in addition to the branches below, not instead of them.
        if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            // the picked messages wait in MessageManager; they go into the new group here
            MessageManager.getInstance().newTransform(act, new ArrayList<>(MessageManager.getInstance().getWaitingForTransmit()), null, null, target, true);
        }
        // shared is true when either share form was given.
        boolean shared = sharedUri != null || shareAction != null;
        if (listener != null) {
            // The message is sent here only when the chat will not take it, that is when goChat is
            // false or dontGo is set. For example, with goChat true and dontGo false nothing is
            // sent, and the listener gets both the group and the message.
            if (message != null || shared) {
                if (message != null && (!goChat || dontGo)) MessageManager.getInstance().newTransform(act, java.util.Collections.singletonList(message), null, null, target, false);
                listener.onSuccess(group, message);
            } else {
                // Forward messages go into the group before onSuccess(group) is called.
                if (forwardMessages != null && !forwardMessages.isEmpty()) MessageManager.getInstance().newTransform(act, forwardMessages, null, null, target, false);
                listener.onSuccess(group);
            }
            // Once a listener is present, the share, chat and direct-send steps below never run.
            return;
        }
        // Sharing requires the Activity to also be an ActivityHost, hence the intersection cast.
        // Otherwise control falls through to the chat and send branches.
        if (shared && act instanceof ActivityHost) {
            if (sharedUri != null) AkeyChatUtils.sendAkeyIMMessage((Activity & ActivityHost) act, group.getName(), sharedUri, sharedMimeType, "group", originalIntent, true);
            else AkeyChatUtils.sendAKShareContent((Activity & ActivityHost) act, group.getName(), "group", originalIntent);
            return;
        }
        // Opening the chat passes the message, the purpose and the forward list to it. Otherwise
        // the message is sent directly, or else the forward list; when there is neither, nothing
        // more happens.
        if (goChat && !dontGo) {
            AkeyChatUtils.startChatActivity(act, group.getName(), message, "group", null, purpose, forwardMessages);
        } else if (message != null) {
            MessageManager.getInstance().newTransform(act, java.util.Collections.singletonList(message), null, null, target, false);
        } else if (forwardMessages != null && !forwardMessages.isEmpty()) {
            MessageManager.getInstance().newTransform(act, forwardMessages, null, null, target, false);
        }
    }
}
