package ak.im.ui.view;
import ak.im.module.AKTopic;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.IMMessage;
import ak.im.module.ThumbLoadFailed;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import listener.ItemClickListener;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> {
	private String clickAudioMessageId = "";
	private HashMap<String, ChatMessage> chatMessageMap;
	private SparseArray<String> deleteProhibitedIds;
	private SparseArray<String> groupNameTexts;
	private SparseArray<String> collectProhibitedIds;
	private SparseArray<String> pathStrings;
	private AKTopic topic;

	public static class SelectPayload {
		boolean selected;
	}

	public static class ModeHolder {

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		private int mode = 0;
	}

	private View.OnLongClickListener longClickListener = null;

	private View.OnClickListener clickListener = null;
	private View.OnClickListener openTranslateSendListener = null;
	private boolean loadImageWhenListInIdleMode = false;
	private boolean showAvatar = true;
	private List<ChatMessage> messages = new ArrayList<ChatMessage>();
	private View.OnLongClickListener avatarLongClickListener2 = null;
	private ItemClickListener leftAvatarClickListener = null;
	private ItemClickListener avatarClickListener = null;
	private ItemClickListener audioClickListener = null;
	private ItemClickListener deleteListener = null;
	private ItemClickListener textClickListener = null;
	private ItemClickListener imageClickListener = null;
	private ItemClickListener fileClickListener = null;
	private ItemClickListener contactClickListener = null;
	private ItemClickListener replyListener = null;
	private ItemClickListener avatarClickListener2 = null;
	private ItemClickListener articleClickListener3 = null;
	private ItemClickListener articleClickListener = null;
	private ItemClickListener selectClickListener = null;
	private ItemClickListener cardClickListener = null;
	private ItemClickListener burnListener = null;
	private ItemClickListener redPacketClickListener = null;
	private ItemClickListener quotedAudioClickListener = null;
	private ItemClickListener audioListener = null;
	private ItemClickListener articleClickListener2 = null;
	private ItemClickListener quotedImageClickListener = null;
	private ItemClickListener notifyListener = null;
	private View.OnLongClickListener avatarLongClickListener = null;
	private ArrayList<RecvFileHolder> botAnimations = new ArrayList<>();

	private HashMap<String, ThumbLoadFailed> thumbLoadFailures = new HashMap<>();
	ModeHolder currentMode = new ModeHolder();
	public int selectedCount = 0;
	private Set<String> selectedIds = new HashSet<>();
	private List<ChatMessageItem> messageItems;
	private RecyclerView recyclerView;

	/**
	 * Adds a message to the selection. It is keyed by unique id in a LinkedHashMap, so
	 * getSelectedMessage returns messages in the order they were selected. A null message or one
	 * with an empty id is ignored.
	 */
	public void addASelectedMsgIntoRAM(ChatMessage msg) {
		if (msg == null || TextUtils.isEmpty(msg.getUniqueId())) {
			Log.w("MessageListAdapter", "illegal msg:" + msg);
			return;
		}
		if (chatMessageMap == null) {
			chatMessageMap = new LinkedHashMap<>();
		}
		chatMessageMap.put(msg.getUniqueId(), msg);
		// selectedCount only counts selected messages for which JudgeReadMsgCantSave is true.
		// getSelectedCount returns the size of the whole selection instead.
		if (UserManager.getInstance().JudgeReadMsgCantSave(msg)) {
			selectedCount++;
		}
		// Track selected messages whose status is not normal
		if (!IMMessage.isNormalStatus(msg.getStatus())) {
			Log.i("MessageListAdapter", "tempSelectedFailedMsgSet is " + msg.getUniqueId());
			selectedIds.add(msg.getUniqueId());
		}
	}

	/**
	 * The four prohibited-id sets are SparseArrays keyed by the id's hashCode. The matching remove
	 * method looks up by the same hash, and any entry at all makes the related isAllow method
	 * return false.
	 */
	public void addCollectProhibitedId(String id) {
		if (TextUtils.isEmpty(id))
			return;
		if (collectProhibitedIds == null) {
			collectProhibitedIds = new SparseArray<>();
		}
		collectProhibitedIds.put(id.hashCode(), id);
	}

	public void addDeleteProhibitedId(String id) {
		if (TextUtils.isEmpty(id))
			return;
		if (deleteProhibitedIds == null) {
			deleteProhibitedIds = new SparseArray<>();
		}
		deleteProhibitedIds.put(id.hashCode(), id);
	}

	public void addRemoteDestroyProhibitedId(String id) {
		if (TextUtils.isEmpty(id))
			return;
		if (pathStrings == null) {
			pathStrings = new SparseArray<>();
		}
		pathStrings.put(id.hashCode(), id);
	}

	public void addTransmitProhibitedId(String id) {
		if (TextUtils.isEmpty(id))
			return;
		if (groupNameTexts == null) {
			groupNameTexts = new SparseArray<>();
		}
		groupNameTexts.put(id.hashCode(), id);
	}

	/**
	 * Rebinds the received text row only when it is currently attached. A null payload asks for a
	 * full rebind of that one position.
	 */
	public void changeTranslateMessageStatus(String uniqueID) {
		MessageViewHolder holder = findVisibleRcvTextViewByCompareVhId(uniqueID);
		if (holder != null) {
			notifyItemRangeChanged(holder.position, 1, null);
			Log.i("MessageListAdapter", "check p-handle-old:" + holder.position + ",total:" + getItemCount());
		}
	}

	class BaseMessageViewHolder extends MessageViewHolder {

		public BaseMessageViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}

		protected View contentView;
		protected ImageView avatarView;
		protected TextView quoteSenderName;
		protected TextView quoteContentText;
	}

	class ReceivedTextViewHolder extends BaseMessageViewHolder {

		public ReceivedTextViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}

		private ImageView iconView;
		private EmojiconTextView contentView3;
		private TextView nicknameView;
		private TextView leftTimeRightView;
		private ImageView waitingView;
		private RelativeLayout longClickLayout;
		private ImageView securityView;
		private TextView leftTimeBottomView;
		private ImageView mimoTypeView;
		private ImageView securityBottomView;
		private ImageView attentionView;
		private View contentTranslateLayout;
		private TextView contentTranslateView;
		private TextView translateRetryView;
		private View translateErrorLayout;
		private TextView translateErrorView;
	}

	public void enterSelectMode() {
		setMode(1);

	}

	/**
	 * Clears every selection and prohibition set, so the isAllow methods return true and
	 * getSelectedCount returns 0 afterward. selectedIds is only cleared inside the map check,
	 * because it is filled only after the map has been created.
	 */
	public void exitSelectMode() {
		setMode(0);
		if (chatMessageMap != null) {
			selectedCount = 0;
			selectedIds.clear();
			chatMessageMap.clear();

		}
		if (deleteProhibitedIds != null) {
			deleteProhibitedIds.clear();
		}
		if (groupNameTexts != null) {
			groupNameTexts.clear();
		}
		if (collectProhibitedIds != null) {
			collectProhibitedIds.clear();
		}
		if (pathStrings != null) {
			pathStrings.clear();

		}
	}

	/**
	 * Scans only the children attached to the RecyclerView, so it returns null for rows scrolled
	 * off screen. recyclerView must be set and vhId must not be null before calling.
	 */
	public ReceivedTextViewHolder findVisibleRcvTextViewByCompareVhId(String vhId) {
		int childCount = recyclerView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = recyclerView.getChildAt(i);
			if (child != null) {
				RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
				if (vh instanceof ReceivedTextViewHolder) {
					ReceivedTextViewHolder holder = (ReceivedTextViewHolder) vh;
					if (vhId.equals(holder.vhId)) {
						return holder;
					}
				}
			} else {
				Log.w("MessageListAdapter", "want find but view is null for:" + vhId);
			}
		}
		return null;
	}

	/**
	 * Same scan as findVisibleRcvTextViewByCompareVhId, but it accepts any MessageViewHolder.
	 */
	public MessageViewHolder findVisibleViewHolderByCompareVhId(String vhId) {
		int childCount = recyclerView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = recyclerView.getChildAt(i);
			if (child != null) {
				RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
				if (vh instanceof MessageViewHolder) {
					MessageViewHolder holder = (MessageViewHolder) vh;
					if (vhId.equals(holder.vhId)) {
						return holder;
					}
				}
			} else {
				Log.w("MessageListAdapter", "want find but view is null for:" + vhId);
			}
		}
		return null;
	}

	class ImageBubbleHolder extends BaseMessageViewHolder {
		private ImageView imageView;
		private ImageView iconView;
		private ImageView iconView1;
		private TextView textView;
		private LinearLayout infoLayout;
		private ImageView leftIconView;
		private TextView percentView;
		private ImageView iconView2;
		private ImageView iconView3;
		private ImageView iconView4;
		private TextView sizeView;

		private TextView progressTextView;
		private View contentView2;
		private RelativeLayout overlayLayout;

		private ImageBubbleHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	class FileDownloadHolder extends BaseMessageViewHolder {
		private ImageView imageView;
		private ImageView leftIconView;
		private ImageView iconView1;
		private ImageView iconView2;
		private ImageView iconView3;
		private TextView textView;
		private TextView sizeView;
		private View infoLayout;
		private TextView percentView;
		private TextView progressTextView;
		private ImageView iconView4;
		private ImageView iconView5;

		private FileDownloadHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	public class FileViewHolder extends FileBaseViewHolder {
		public TextView nameView;
		public TextView timeView;
		public ImageView statusIconView;
		public TextView fileSizeText;
		public LinearLayout infoLayout;
		public ImageView thumbView;
		public ImageView sendIconView;
		public ImageView fileIconView;
		private View layoutA;
		private View layoutB;
		private View layoutC;
		private ImageView lockIconView;
		private TextView sizeTextView;
		private TextView speedTextView;
		private View layoutD;
		private View layoutE;
		private View layoutF;

		public FileViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	class FileRightHolder extends FileBaseViewHolder {
		private ImageView downloadIconView;
		private TextView sizeTextView;
		private LinearLayout infoLayout;
		private View layoutD;
		private View layoutE;
		private ImageView thumbView;
		private ImageView avatarView5;
		private ImageView lockIconView;
		private TextView nameView;
		private TextView timeView;
		private TextView statusView;
		private ImageView typeIconView;
		private View layoutA;
		private ImageView sendIconView;
		private TextView speedTextView;
		private View layoutB;
		private View layoutC;
		private ImageView statusIconView;

		private FileRightHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	class LeftFileViewHolder extends BaseMessageViewHolder {
		private ImageView imageView;
		private ImageView failedIcon;
		private TextView nameView;
		private ImageView avatarView2;
		private TextView timeView;
		private TextView footerText;
		private ImageView securityIcon;
		private ImageView attentionView;
		private View rootView;

		public LeftFileViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	class ImageViewHolder extends BaseMessageViewHolder {
		private ImageView imageView;
		private RelativeLayout overlayLayout;
		private TextView nameView;
		private ImageView failedIcon;
		private LinearLayout bubbleLayout;
		private ImageView securityIcon;
		private TextView timeView;
		private View rootView;
		private TextView footerText;
		private ImageView iconView;

		public ImageViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<RecvFileHolder> getChangingDrawables() {
		return botAnimations;
	}

	public String getClickAudioMessageId() {
		return clickAudioMessageId;
	}

	public ModeHolder getCurrentMode() {
		return currentMode;
	}

	public Object getItem(int position) {
		return messageItems.get(position);
	}

	@Override
	public int getItemCount() {
		// A null item list counts as empty. getItem and getItemViewType still index messageItems
		// directly, so they expect it to be set.
		return messageItems == null ? 0 : messageItems.size();
	}


	@Override
	public int getItemViewType(int position) {
		ChatMessageItem item = messageItems.get(position);
		int reValue = resolveViewType(item);
		Object value = item.getValue();
		if (value instanceof ChatMessage) {
			AKeyManager.isSecurity();
		}
		return reValue;
	}

	public List<ChatMessageItem> getItems() {
		return messageItems;
	}

	public int getSelectedCount() {
		if (chatMessageMap == null) {
			return 0;
		}
		return chatMessageMap.size();
	}

	/**
	 * Returns null if nothing has been selected since the map was created. After exitSelectMode it
	 * returns an empty list.
	 */
	public List<ChatMessage> getSelectedMessage() {
		if (chatMessageMap == null) {
			return null;
		}
		List<ChatMessage> selectedMessage = new ArrayList<>(getSelectedCount());
		for (Map.Entry<String, ChatMessage> entry : chatMessageMap.entrySet()) {
			selectedMessage.add(entry.getValue());
		}
		return selectedMessage;
	}

	/**
	 * Returns the live messages list, not a copy.
	 */
	public List<ChatMessage> getUnreadMsgs() {
		return messages;
	}

	/**
	 * True while at least one selected message has a status that is not normal.
	 */
	public boolean hadSelectedSendFailedMsg() {
		return selectedIds.size() > 0;
	}

	/**
	 * if selected,return true
	 */
	public boolean handleItemClickInSelectMode(ChatMessage msg, RecyclerView.ViewHolder vh) {
		// Toggles selection for the message. The SelectPayload goes with notifyItemChanged, so the
		// row is rebound with a partial payload carrying the new state.
		SelectPayload payload = new SelectPayload();
		if (isSelected(msg)) {
			removeASelectedMsgIntoRAM(msg);
			payload.selected = false;
		} else {
			addASelectedMsgIntoRAM(msg);
			payload.selected = true;
		}
		if (vh instanceof MessageViewHolder) {
			notifyItemChanged(((MessageViewHolder)vh).position, payload);
		}
		return payload.selected;
	}

	public void handleLoadFailed() {
		Log.i("MessageListAdapter", "start handle load failed data:" + thumbLoadFailures.size());
		// Snapshot the pending failures first. loadThumbAfterDownloadIt removes entries from
		// thumbLoadFailures, and doing that while iterating the map directly would throw
		// ConcurrentModificationException.
		ArrayList<ThumbLoadFailed> delatList = new ArrayList<>();
		for (Map.Entry<String, ThumbLoadFailed> entry : thumbLoadFailures.entrySet()) {
			delatList.add(entry.getValue());
		}
		for (ThumbLoadFailed f : delatList) {
		    // Replays run with isResend true, so a row that is still not visible is only recorded
		    // again and gets no new delayed retry.
		    loadThumbAfterDownloadIt(f.getMsg(),f.isRef(),f.getDoNotScale(),f.getWh(),true);
        }
	}

	/**
	 * True as soon as one selected message satisfies JudgeReadMsgCantSave. It returns false when
	 * nothing has been selected.
	 */
	public boolean hasOnlyReadMessageInSelectedList() {
		if (chatMessageMap != null) {
			for (Map.Entry<String, ChatMessage> entry : chatMessageMap.entrySet()) {
				ChatMessage chatMessage = entry.getValue();
				boolean result = UserManager.getInstance().JudgeReadMsgCantSave(chatMessage);
				if (result) {
					return true;
				}
			}
		}
		return false;

	}
	/**
	 * True when no message id has been registered as blocking collect, including before the set
	 * exists.
	 */
	public boolean isAllowCollect() {
		return collectProhibitedIds == null||collectProhibitedIds.size()<=0;
	}

	public boolean isAllowDelete() {
		return deleteProhibitedIds == null || deleteProhibitedIds.size() <= 0;
	}

	public boolean isAllowRemoteDestroy() {
		return pathStrings == null||pathStrings.size()<=0;
	}

	public boolean isAllowTransmit() {
		return groupNameTexts == null || groupNameTexts.size() <= 0;
	}

	/**
	 * Reports the value stored by setListInIdle.
	 */
	public boolean isListInIdle() {
		return showAvatar;
	}

	public boolean isLoadImageWhenListInIdleMode() {
		return loadImageWhenListInIdleMode;
	}

	/**
	 * Mode 1 is select mode. ModeHolder starts at 0, which is the normal mode.
	 */
	public boolean isSelectMode() {
		return currentMode.getMode() == 1;
	}

	/**
	 * An empty id is never selected.
	 */
	public boolean isSelected(String msgId) {
		if (TextUtils.isEmpty(msgId)) {
			return false;
		}
		if (chatMessageMap != null && chatMessageMap.size() != 0) {
			return chatMessageMap.containsKey(msgId);
		}
		return false;
	}

	/**
	 * Loads a downloaded thumbnail into the row showing the message. The visible row is found by
	 * vhId first, then by adapter position. When isRef is true, the target is always the inherited
	 * avatarView. If neither lookup yields a known holder type, the request is stored in
	 * thumbLoadFailures so handleLoadFailed can replay it. Only a first attempt (isResend false)
	 * also schedules a retry 200 ms later, so replays cannot chain further retries.
	 */
	public void loadThumbAfterDownloadIt(ChatMessage messageForFinal, final boolean isRef, boolean doNotScale, int[] wh, boolean isResend) {
		RecyclerView.ViewHolder holder = findVisibleViewHolderByCompareVhId(messageForFinal.getUniqueId());
		ChatMessageItem tmp = findMessageItem(messageForFinal.getUniqueId());
		if(holder == null){
			Log.w("MessageListAdapter","find by compare failed and find it again:"+messageForFinal.getmSeqNO());
			// indexOf gives -1 when the item is not in messageItems, which ends the load here.
			int index = messageItems.indexOf(tmp);
			if(index<0){
				Log.w("MessageListAdapter","illegal index:"+index);
				return;
			}
			Log.i("MessageListAdapter","check fp:"+findFirstVisiblePosition()+",lp:"+findLastVisiblePosition()+",index:"+index);
			// This returns null for a position that is not laid out. A null holder matches none of
			// the instanceof checks and is recorded as a failure below.
			holder = recyclerView.findViewHolderForAdapterPosition(index);
		}
		ImageView targetView;
		if (holder instanceof ImageBubbleHolder) {
			targetView = isRef ? (((ImageBubbleHolder) holder).avatarView) : (((ImageBubbleHolder) holder).imageView);
		} else if (holder instanceof ImageViewHolder) {
			targetView = isRef ? (((ImageViewHolder) holder).avatarView) : (((ImageViewHolder) holder).imageView);
		} else if (holder instanceof LeftFileViewHolder) {
			targetView = isRef ? (((LeftFileViewHolder) holder).avatarView) : (((LeftFileViewHolder) holder).imageView);
		} else if (holder instanceof FileDownloadHolder) {
			targetView = isRef ? (((FileDownloadHolder) holder).avatarView) : (((FileDownloadHolder) holder).iconView1);
		} else if (holder instanceof FileRightHolder) {
			targetView = isRef ? (((FileRightHolder) holder).avatarView) : (((FileRightHolder) holder).thumbView);
		} else if (holder instanceof FileViewHolder) {
			targetView = isRef ? (((FileViewHolder) holder).avatarView) : (((FileViewHolder) holder).statusIconView);
		} else if (holder instanceof BaseMessageViewHolder) {
			if (isRef) {
				targetView = (((BaseMessageViewHolder) holder).avatarView);
			} else {
				Log.w("MessageListAdapter", "illegal state");
				return;
			}
		} else {
			thumbLoadFailures.put(messageForFinal.getUniqueId(),new ThumbLoadFailed(messageForFinal,isRef,doNotScale,wh));
			Log.w("MessageListAdapter", "return other:" + holder+",id:"+messageForFinal.getUniqueId()+",att:"+messageForFinal.getmSeqNO()+",is resend:" + isResend+",is ref:"+isRef);
			if (!isResend) {
				recyclerView.postDelayed(() -> postMessageEvent(messageForFinal, isRef, doNotScale, wh), 200);
			}
			return;
		}
		// A successful target clears any earlier failure for this id, so handleLoadFailed does not
		// load it twice.
		if(thumbLoadFailures.containsKey(messageForFinal.getUniqueId())){
			Log.w("MessageListAdapter","we remove failed task:"+messageForFinal.getmSeqNO());
			thumbLoadFailures.remove(messageForFinal.getUniqueId());
		}
		if ("file".equals(messageForFinal.getType())) {
			GlideImageManager.getInstance().refreshFileIcon(messageForFinal, targetView, isRef);
		} else {
				AkeyChatUtils.loadChatMessageBitmap(messageForFinal, targetView, getPlaceholderBitmap(), isRef, doNotScale, wh);
		}
	}

	/**
	 * Mirror of addASelectedMsgIntoRAM. It does nothing before anything has been selected, and it
	 * keeps selectedCount from going below zero.
	 */
	public void removeASelectedMsgIntoRAM(ChatMessage msg) {
		if (msg == null || TextUtils.isEmpty(msg.getUniqueId())) {
			Log.w("MessageListAdapter", "illegal msg:" + msg);
			return;
		}
		if (chatMessageMap == null) {
			return;
		}
		chatMessageMap.remove(msg.getUniqueId());
		if (UserManager.getInstance().JudgeReadMsgCantSave(msg)) {
			if (selectedCount > 0) {
				selectedCount--;
			}
		}
		// Track selected messages whose status is not normal
		if (!IMMessage.isNormalStatus(msg.getStatus())) {
			Log.i("MessageListAdapter", "tempSelectedFailedMsgSet is " + msg.getUniqueId());
			selectedIds.remove(msg.getUniqueId());
		}
	}

	public void removeCollectProhibitedId(String id) {
		if(TextUtils.isEmpty(id))
			return;
		if (collectProhibitedIds == null) {
			return;
		}

		collectProhibitedIds.remove(id.hashCode());
	}

	public void removeDeleteProhibitedId(String id) {
		if(TextUtils.isEmpty(id))
			return;
		if (deleteProhibitedIds == null) {
			return;
		}

		deleteProhibitedIds.remove(id.hashCode());
	}

	public void removeRemoteDestroyProhibitedId(String id) {
		if(TextUtils.isEmpty(id))
			return;
		if (pathStrings == null) {
			return;
		}
		pathStrings.remove(id.hashCode());
	}

	public void removeTransmitProhibitedId(String id) {
		if(TextUtils.isEmpty(id))
			return;
		if (groupNameTexts == null) {
			return;
		}
		groupNameTexts.remove(id.hashCode());
	}

	public void setAvatarLongClickListener(View.OnLongClickListener avatarLongClickListener) {
		this.avatarLongClickListener2 = avatarLongClickListener;
	}

	public void setCopyOriginalContentListener(
			View.OnLongClickListener longChatClickListener) {
		this.avatarLongClickListener = longChatClickListener;
	}

	public void setFileClickListener(ItemClickListener fileClickListener) {
		this.fileClickListener = fileClickListener;
	}

	public void setImageClickListener(ItemClickListener imageClickListener) {
		this.imageClickListener = imageClickListener;
	}

	public void setLeftAudioClickListener(
			ItemClickListener leftAudioClickListener) {
		this.audioClickListener = leftAudioClickListener;
	}

	public void setLeftAvatarClickListener(
			ItemClickListener leftAvatarClickListener) {
		this.leftAvatarClickListener = leftAvatarClickListener;
	}

	public void setLeftBurnClickListener(ItemClickListener leftBurnClickListener) {
		this.contactClickListener = leftBurnClickListener;
	}

	public void setListInIdle(boolean isSelect) {
		this.showAvatar = isSelect;
	}

	public void setLoadImageWhenListInIdleMode(boolean loadImageWithAvatar) {
		this.loadImageWhenListInIdleMode = loadImageWithAvatar;
	}

	public void setMessageContentLongClickListener(
			View.OnLongClickListener msgContentLongClickListener) {
		this.longClickListener = msgContentLongClickListener;
	}

	public void setOpenTranslateSendListener(
			View.OnClickListener openTranslateSendListener) {
		this.openTranslateSendListener = openTranslateSendListener;
	}

	public void setRedPacketClickListener(ItemClickListener luckListener) {
		redPacketClickListener = luckListener;

	}

	public void setRefAudioCLickListener(ItemClickListener quotedAudioListener) {
		this.quotedAudioClickListener = quotedAudioListener;
	}

	public void setRefFileCLickListener(ItemClickListener quotedListener) {
		this.audioListener = quotedListener;

	}

	public void setRefImageClickListener(ItemClickListener refImageListener) {
		this.quotedImageClickListener = refImageListener;
	}

	public void setRefTextClickListener(ItemClickListener refTextClickListener) {
		this.notifyListener = refTextClickListener;
	}

	public void setRefVideoCLickListener(ItemClickListener refArticleListener) {
		this.articleClickListener2 = refArticleListener;
	}

	public void setRightAudioClickListener(
			ItemClickListener rightAudioClickListener) {
		this.deleteListener = rightAudioClickListener;
	}

	public void setRightAvatarClickListener(
			ItemClickListener rightAvatarClickListener) {
		this.avatarClickListener = rightAvatarClickListener;
	}

	public void setRightBurnClickListener(ItemClickListener rightBurnClickListener) {
		this.replyListener = rightBurnClickListener;
	}

	public void setSelectListener(ItemClickListener selectOperListener) {
		this.selectClickListener = selectOperListener;
	}

	public void setSentFailedClickListener(
			ItemClickListener imageFailedSendListener) {
		this.avatarClickListener2 = imageFailedSendListener;
	}

	public void setShareWebListener(ItemClickListener chatShareWebListener) {
		this.cardClickListener = chatShareWebListener;
	}

	public void setTopic(AKTopic mTopic) {
		this.topic = mTopic;
	}

	public void setTranslateRetryListener(View.OnClickListener openTranslatePayListener) {
		this.clickListener = openTranslatePayListener;
	}

	public void setVideoClickListener(ItemClickListener messageVideoClickListener) {
		this.textClickListener = messageVideoClickListener;

	}

	public void setmArticleListener(ItemClickListener mArticleListener) {
		this.articleClickListener = mArticleListener;
	}

	public void setmCallClickListener(ItemClickListener mCallClickListener) {
		this.burnListener = mCallClickListener;
	}

	public void setmCardListener(ItemClickListener mCardListener) {
		this.articleClickListener3 = mCardListener;
	}


}
