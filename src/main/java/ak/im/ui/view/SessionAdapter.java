package ak.im.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.List;

import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.ChatHisBean;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.R;
import ak.im.sdk.manager.AccountManager2;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.ResourceUtils;

/**
 * The conversation list of the message tab: per session the avatar, the name of the other side
 * (user, group, bot, channel or the feedback desk), the last message, its time and the unread
 * count. The list is the caller's own; removals made here change it too. The row's name view
 * carries the session (ChatHisBean) as its tag, for the click listeners.
 */
public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.SessionHolder> {
    private final Context context;
    private final List<ChatHisBean> sessions;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;

    public SessionAdapter(Context context, List<ChatHisBean> sessions) {
        this.context = context;
        this.sessions = sessions;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        onLongClickListener = listener;
    }

    /** Drops the session with this peer. */
    public void removeSession(String with) {
        int i = indexOf(with);
        if (i >= 0) {
            sessions.remove(i);
            notifyItemRemoved(i);
        }
    }

    /** Drops every session of this chat type ("bot", "channel", ...). */
    public void removeSessionByType(String chatType) {
        boolean changed = false;
        for (Iterator<ChatHisBean> it = sessions.iterator(); it.hasNext(); ) {
            if (TextUtils.equals(chatType, it.next().getChatType())) {
                it.remove();
                changed = true;
            }
        }
        if (changed) notifyDataSetChanged();
    }

    /** Rebinds the row of the session with this peer. */
    public void refreshSessionViewByWith(String with) {
        int i = indexOf(with);
        if (i >= 0) notifyItemChanged(i);
    }

    /** Rebinds the row of this group, whose composed avatar is ready. */
    public void notifyGroupAvatarChanged(Group group) {
        if (group == null) return;
        for (int i = 0; i < sessions.size(); i++) {
            ChatHisBean bean = sessions.get(i);
            if ("group".equals(bean.getChatType())
                    && TextUtils.equals(GroupManager.getInstance().getSimpleNameByGroupname(bean.getWith()), group.getSimpleName())) {
                notifyItemChanged(i);
            }
        }
    }

    private int indexOf(String with) {
        for (int i = 0; i < sessions.size(); i++) {
            if (TextUtils.equals(with, sessions.get(i).getWith())) return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    @NonNull
    @Override
    public SessionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SessionHolder(LayoutInflater.from(context).inflate(R.layout.session_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SessionHolder holder, int position) {
        ChatHisBean bean = sessions.get(position);
        bindPeer(holder, bean);
        holder.nameText.setTag(bean);
        holder.lastMsgText.setText(bean.getContent());
        long time = bean.getTime();
        holder.timeText.setText(time > 0 ? DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE) : "");
        int unread = bean.getUnreadCount();
        if (unread > 0) {
            holder.unreadText.setText(unread > 99 ? "99+" : String.valueOf(unread));
            holder.unreadText.setVisibility(View.VISIBLE);
        } else {
            holder.unreadText.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(onClickListener);
        holder.itemView.setOnLongClickListener(onLongClickListener);
    }

    /** Name and avatar of the other side of the session. */
    private void bindPeer(SessionHolder holder, ChatHisBean bean) {
        String with = bean.getWith();
        GlideImageManager glide = GlideImageManager.getInstance();
        String chatType = bean.getChatType();
        if ("group".equals(chatType)) {
            Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(with));
            holder.nameText.setText(group != null ? group.getNickName() : with);
            if (group != null) glide.displayGroupAvatar(group, holder.avatarImg);
            else glide.displayResourceImage(holder.avatarImg, R.drawable.ic_default_group);
        } else if ("bot".equals(chatType)) {
            AKBot bot = BotManager.getSingleton().getBotByName(with);
            holder.nameText.setText(bot != null ? bot.nick : with);
            glide.displayBot(bot != null ? bot.avatarKey : null, holder.avatarImg, R.drawable.ic_default_bot);
        } else if ("channel".equals(chatType)) {
            AKChannel channel = ChannelManager.getSingleton().getChannelAnyway(with);
            holder.nameText.setText(channel != null ? channel.nick : with);
            glide.displayChannel(channel != null ? channel.avatarKey : null, holder.avatarImg);
        } else if ("session_type_notification".equals(chatType)) {
            holder.nameText.setText(ResourceUtils.getString(context, R.string.user_notify));
            glide.displayResourceImage(holder.avatarImg, R.drawable.ic_session_notice);
        } else if ("feedback".equals(chatType)) {
            User user = UserManager.getInstance().loadFeedBackUser();
            holder.nameText.setText(AccountManager2.getInstance().isFeedBackMaster() || user == null
                    ? ResourceUtils.getString(context, R.string.feedback_title) : user.getDisplayName());
            if (user != null) glide.displayUserAvatar(user, holder.avatarImg);
            else glide.displayUserAvatar(with, holder.avatarImg);
        } else {
            boolean privateCloud = UserManager.getInstance().isUserMebyJID(with) && UserManager.getInstance().isUserMebyJID(bean.getFrom());
            if (privateCloud) {
                holder.nameText.setText(ResourceUtils.getString(context, R.string.ak_cloud));
                glide.displayResourceImage(holder.avatarImg, R.drawable.private_cloud);
                return;
            }
            User user = UserManager.getInstance().getUserIncontacters(with);
            holder.nameText.setText(user != null ? user.getDisplayName() : with);
            if (user != null) glide.displayUserAvatar(user, holder.avatarImg);
            else glide.displayUserAvatar(with, holder.avatarImg);
        }
    }

    static final class SessionHolder extends RecyclerView.ViewHolder {
        final ImageView avatarImg;
        final TextView nameText;
        final TextView lastMsgText;
        final TextView timeText;
        final TextView unreadText;

        SessionHolder(View itemView) {
            super(itemView);
            avatarImg = itemView.findViewById(R.id.contact_avatar_img);
            nameText = itemView.findViewById(R.id.contact_name_txt);
            lastMsgText = itemView.findViewById(R.id.session_last_msg_txt);
            timeText = itemView.findViewById(R.id.session_time_txt);
            unreadText = itemView.findViewById(R.id.session_unread_txt);
        }
    }
}
