package ak.im.ui.view;

import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.DateUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.redpacket.RedPacketMessageManager;
import ak.im.res.ColorRes;
import ak.im.res.StringRes;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private Context context;
    private IBaseActivity chatActivity;
    private Group group;
    private View.OnClickListener openTranslateSendListener = null;

    public class FileBaseViewHolder extends BaseMessageViewHolder {
        public ProgressBar progressBar;
        public TextView fileStateText;
        protected TextView progressText;

        public TextView getmFilestate() {
            return fileStateText;
        }

        public TextView getmProgressTextView() {
            return progressText;
        }

        private FileBaseViewHolder(View itemView, int message_type) {
            super(itemView, message_type);
        }
    }

    class AudioMessageHolder extends BaseMessageViewHolder {
        private ImageView errorIcon;
        private TextView timeText;
        private TextView audioButton;
        private RelativeLayout audioLayout;
        private ImageView playIcon;
        private TextView fileName;
        private ImageView downloadIcon;
        private ImageView securityView;
        private ImageView attentionView;
        private ImageView iconView;

        private AudioMessageHolder(View itemView, int message_type) {
            super(itemView, message_type);
        }
    }

    class TimeTipHolder extends MessageViewHolder {

        private TextView tipText;

        private TimeTipHolder(View view, int type) {
            super(view, type);
        }
    }

    class BaseMessageViewHolder extends MessageViewHolder {
        protected ImageView avatarView;
        protected View contentView;
        protected TextView quoteSenderName;
        protected TextView quoteContentText;

        public BaseMessageViewHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    /**
     * This holder shows system tip rows for red-packet events, screenshot notices and
     * translation-failure prompts.
     */
    class ScreenshotTipViewHolder extends MessageViewHolder {
        private TextView contentText;

        private void bindMessage(ChatMessage message) {
            String str;
            // The timestamp must be a numeric string of epoch milliseconds; anything else makes
            // Long.parseLong throw outside any try block.
            String timeStr = DateUtils.getMDHM(Long.parseLong(message.getTimestamp()));
            User user = null;
            GroupUser groupUser = null;
            // Holders are recycled, so the click listener is cleared on every bind; only the
            // translate tip below sets one again.
            contentText.setOnClickListener(null);

            // The message type must be non-null, since equals is called on it directly.
            if (message.getType().equals("tips_redpocket")) {
                contentText.setText(RedPacketMessageManager.newInstance().getTipsContent(message, group, contentText.getContext()));

            } else if (message.getContent() != null && "send_message".equals(message.getDir())) {
                String content = ResourceUtils.getString(context, StringRes.new_screenshot_hint, ResourceUtils.getString(context, StringRes.you), timeStr);
                contentText.setText(content);
            } else if (message.getContent() != null && "recv_message".equals(message.getDir())) {
                // Single and unstable chats resolve the sender from contacts, and group chats
                // resolve it from the group members. Other chat types leave both null.
                if ("single".equals(message.getChatType()) || "unstable".equals(message.getChatType())) {
                    user = UserManager.getInstance().getUserIncontacters(message.getFrom());
                } else if ("group".equals(message.getChatType())) {
                    // In group chats the adapter's group must be set.
                    groupUser = group.getMemberByJID(message.getFrom());
                }
                // The received content is matched against the localized resource strings, so only
                // a content equal to that exact text gets a reformatted notice. Any other content
                // is shown as it is.
                if (ResourceUtils.getString(context, StringRes.you_recv_a_screenshot_single).equals(message.getContent())
                        || ResourceUtils.getString(context, StringRes.you_recv_a_screenshot_unstable).equals(message.getContent())) {
                    if (null != user) {
                        try {
                            String content = ResourceUtils.getString(context, StringRes.new_screenshot_hint, user.getDisplayName(), timeStr);
                            contentText.setText(content);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (ResourceUtils.getString(context, StringRes.you_recv_a_screenshot_burn).equals(message.getContent())) {
                    if (null != user) {
                        String content = ResourceUtils.getString(context, StringRes.screenshot_burn, user.getDisplayName(), timeStr);
                        contentText.setText(content);
                    } else if (null != groupUser) {
                        String content = ResourceUtils.getString(context, StringRes.screenshot_burn, groupUser.getDisplayName(), timeStr);
                        contentText.setText(content);
                    }
                } else if (ResourceUtils.getString(context, StringRes.you_recv_a_screenshot_group).equals(message.getContent())) {
                    if (null != groupUser) {
                        String content = ResourceUtils.getString(context, StringRes.new_screenshot_hint, groupUser.getDisplayName(), timeStr);
                        contentText.setText(content);
                    } else {
                        // Not a known group member: resolve the sender from the resource part of the JID
                        try {
                            String from = message.getFrom();
                            // Only the segment after the last "/" is used, so "a/b" yields "b"; a
                            // sender with no "/" is passed on whole.
                            String[] fromSplites = from.split("/");
                            String name = StringUtils.getUserNameByJid(fromSplites[fromSplites.length - 1]);
                            // Any failure in this lookup, including a user that cannot be
                            // resolved, lands in the catch and blanks the text.
                            User u = UserManager.getInstance().getUserByNameFromLoacl(name);
                            String content = ResourceUtils.getString(context, StringRes.new_screenshot_hint, u.getDisplayName(), timeStr);
                            contentText.setText(content);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The text is cleared so a recycled view does not keep showing the
                            // previous message's tip.
                            contentText.setText("");
                        }
                    }
                } else {
                    str = message.getContent();
                    contentText.setText(str);
                }
            } else if (message.getContent() != null && "translate_tips".equals(message.getDir())) {
                String tips = ResourceUtils.getString(context, StringRes.lng_aitranslate_state_fail_1);
                String open = ResourceUtils.getString(context, StringRes.lng_setting_general_aitranslate_start);
                SpannableString content = new SpannableString(tips + " " + open);
                // The colour span covers only the trailing "open" label. For example, tips of 10
                // chars and open of 4 give a 15-char string, and chars 11 to 15 are coloured.
                content.setSpan(new ForegroundColorSpan(chatActivity.getContext().getResources().getColor(ColorRes.blue_bonchat)),
                        content.length() - open.length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Only translate tips are clickable, and the click runs the externally supplied
                // open-translation listener.
                contentText.setOnClickListener(openTranslateSendListener);
                contentText.setText(content);
            }
        }

        private ScreenshotTipViewHolder(View view, int type) {
            super(view, type);
        }
    }
}
