/*
 * Shows a RecyclerView list of notification chat messages: friend requests, group join requests,
 * group events and complaints. It also keeps that list in step with deletions in the message
 * database. onBindViewHolder copies the message's NotificationBean into the adapter's
 * notificationBean field and then calls NotificationViewHolder.bind, which sets the time, tags and
 * listeners and, when that field is non-null, calls bindNotification to fill the row.
 * bindNotification first styles the row by type prefix, then resets every sub-view to a default
 * visibility, then adjusts the row by the exact type string. Click listeners are registered on the
 * adapter by the host and applied to each row on every bind, and complaint rows replace them with
 * handlers that call openComplaint.
 */
package app.adapter

import ak.im.module.ChatMessage
import ak.im.module.NotificationBean
import ak.im.module.User
import ak.im.sdk.manager.AccountManager2
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.NotificationManger
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.ComplaintDetailsActivity
import ak.im.ui.activity.NewComplaintListActivity
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.LanButton
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKTools
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DateUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.view.CircleImageView
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import ak.im.res.BroadcastHelper
import ak.im.R
import kotlinx.android.extensions.LayoutContainer
import ak.im.event.MessageReadEvent
import ak.im.utils.gone
import ak.im.utils.visible
import org.greenrobot.eventbus.EventBus
import ak.im.utils.UserNameUtils
import java.util.ArrayList

/**
 * The constructor list is not kept as given. init copies its items into the adapter's own
 * ArrayList, so later changes to the caller's list do not reach the adapter unless refreshData or
 * addData is called.
 */
class NotificationListAdapter(private val mContext: Context, list: List<ChatMessage>)  : RecyclerView.Adapter<NotificationListAdapter.NotificationViewHolder>() {
   companion object{
       const val TAG="NotificationListAdapter"
   }
   /**
    * The host sets these listener fields through the setters below. bind attaches the item, agree,
    * reject, delete and long-click listeners to each row every time it runs, so a listener set
    * after rows are shown takes effect only when those rows are bound again.
    */
   private var clickListener: View.OnClickListener? =null
   private var agreeClickListener:View.OnClickListener? = null
    private var rejectClickListener: View.OnClickListener? = null
    private var withdrawClickListener: View.OnClickListener? = null
   private var deleteClickListener:View.OnClickListener? = null
   private var contentLongClickListener:View.OnLongClickListener? = null
   /**
    * This is the backing list for getItemCount and onBindViewHolder. Positions in it must match
    * adapter positions, which is why every change below is followed by a notify call.
    */
   private var chatMessages: MutableList<ChatMessage>?
   private var notificationBean:NotificationBean?=null
   /**
    * Runs the database delete by message id. The result is only logged, together with the sequence
    * number and unique id, so a failed delete leaves no trace other than the log line.
    */
   private fun deleteChatHistory(chatMessage: ChatMessage){
       val ret = MessageManager.getInstance().delChatHisById(chatMessage.id)
       Log.i(TAG, "we delete notification:" + chatMessage.getmSeqNO() + ",uid:" + chatMessage.uniqueId +",ret:" +ret)

   }
   /**
    * 从列表中删除通知消息，并在数据库中删除
    *
    * @param chatMessage
    */
   @Synchronized
   fun deleteChatMessage(chatMessage: ChatMessage) {
       // The first lookup uses indexOf, which compares by equals. If the same message arrives as a
       // different instance that equals does not match, the code falls back to
       // getChatMessageIndex, which matches on uniqueId instead.
       val index:Int? = chatMessages?.indexOf(chatMessage)
       var delIndex = index
       if(index == -1)
           delIndex = getChatMessageIndex(chatMessage)
       Log.i(TAG,hashCode().toString()+ "deleteChatMessage " + delIndex)
       // delIndex is null only when chatMessages is null, and -1 when neither lookup found the
       // message. In both cases the list and the database are left untouched.
       if(delIndex==null||delIndex == -1){
           Log.w(TAG,"delete failed, notification message not found in list")
           return
       }
       // The row is removed from memory and the adapter is notified before the database delete is
       // handed to addDBHandler as a lambda, so the list updates without waiting on the database
       // call.
       this.chatMessages?.removeAt(delIndex)
       notifyItemRemoved(delIndex)
       MessageManager.getInstance().addDBHandler { deleteChatHistory(chatMessage) }
   }
   /**
    * Does a linear scan for the first message with the same uniqueId and returns its position
    * through indexOf. Returns -1 when nothing matches or the list is null.
    */
   fun getChatMessageIndex(msg: ChatMessage):Int {
       chatMessages?.forEach {
           val cm = it
           if (cm.uniqueId == msg.uniqueId) {
               return chatMessages!!.indexOf(cm)
           }
       }
       return -1
   }

   /**
    * Fills one notification row in two passes. The first pass keys off the type prefix (friend,
    * mucroom, complain) and sets the type icon, title, avatar and name. After a reset of all
    * sub-views to defaults, the second pass matches the full type string and sets the status text,
    * hint, approval buttons and alternate layouts. The reset is needed because holders are
    * recycled and an earlier type may have hidden or shown different views.
    */
   private fun bindNotification(holder:NotificationViewHolder, bean:NotificationBean){
       val requestType=bean.notificationType
       // True only when reason is neither null nor empty. When it is false, most branches below
       // put a default hint string in tvNotificationHint instead of the reason.
       val contentVisible = !bean.reason.isNullOrEmpty()
       val context=holder.itemView.context
       var usingRemote=false
       // User lookups by name go through UserManager with both flags false. Any of these three
       // lookups can come back null, and every use below checks for that.
       var requester=UserManager.getInstance().getUserInfoByName(bean.requester,false,false)
       val operater=UserManager.getInstance().getUserInfoByName(bean.operator,false,false)
       var receiver=UserManager.getInstance().getUserInfoByName(bean.receiver,false,false)
       val groupName=bean.groupNickName
       //是否接受者，这是针对添加好友消息的
       var isReceiver=NotificationManger.getInstance().isReceiver(bean.receiver)
       //是否发起者，这事针对添加好友消息
       val isRequester=NotificationManger.getInstance().isRequester(bean.requester)
       // A local lookup can miss a user who is only known through bean.remoteUser. In that case a
       // temporary User is built from the remote nick, akeyid and thumbkey, and usingRemote makes
       // the avatar load use the thumb key and serverId instead of the name. This is done for the
       // requester when this side is the receiver, and for the receiver when this side is the
       // requester.
       if(isReceiver&& requester==null&&bean.remoteUser!=null){
           usingRemote = true
           requester=User()
           requester.nickName=bean!!.remoteUser!!.nick
           requester.akeyId=bean!!.remoteUser!!.akeyid
           requester.headImgThumb=bean!!.remoteUser!!.thumbkey

       }
       if(isRequester&&receiver==null&&bean.remoteUser!=null){
           usingRemote = true
           receiver=User()
           receiver.nickName=bean!!.remoteUser!!.nick
           receiver.akeyId=bean!!.remoteUser!!.akeyid
           receiver.headImgThumb=bean!!.remoteUser!!.thumbkey
       }
       // Matching is by prefix, so every friend_request, friend_request_accepted and similar type
       // shares this styling. The exact type is handled later, in the when block.
       if(requestType.startsWith("friendsandmucrooms_notification.friend")){//申请加好友的相关消息
           GlideImageManager.getInstance().loadImageFromResource(holder.itemView!!.findViewById(R.id.ivNotificationType),R.drawable.ic_avatar_notice_friends)
           holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationTypeName).text=ResourceUtils.getString(context,R.string.friend_notify_message)
           if(contentVisible) {
               holder.itemView.findViewById<CustomTextView>(R.id.tvNotificationHint).text = bean.reason
           }
           // The receiving side shows the requester, and the requesting side shows the receiver.
           // Each side uses the remote thumbnail if the user had to be built from remoteUser.
           if(isReceiver&&requester!=null){//如果是接收者
              if(usingRemote)
                  GlideImageManager.getInstance().displayUserThumbAvatar(bean!!.remoteUser!!.thumbkey,holder.itemView.findViewById(R.id.ivAvatar),bean!!.remoteUser!!.serverId)
               else
                  GlideImageManager.getInstance().displayUserAvatar(bean.requester,holder.itemView.findViewById(R.id.ivAvatar))
               holder.itemView.findViewById<CustomTextView>(R.id.tvName).text=UserNameUtils.getUserDisplayNameWithOrg(requester)
               holder.itemView!!.findViewById<LanButton>(R.id.btnAgree)?.isEnabled =true
               holder.itemView!!.findViewById<LanButton>(R.id.btnReject)?.isEnabled =true
               holder.containerView?.isEnabled = true

           }
           else if(isRequester&&receiver!=null){//如果是发起者
                if(usingRemote)
                    GlideImageManager.getInstance().displayUserThumbAvatar(bean!!.remoteUser!!.thumbkey,holder.itemView.findViewById(R.id.ivAvatar),bean!!.remoteUser!!.serverId)
                else
                    GlideImageManager.getInstance().displayUserAvatar(bean.receiver,holder.itemView.findViewById(R.id.ivAvatar))
               holder.itemView!!.findViewById<CustomTextView>(R.id.tvName).text=UserNameUtils.getUserDisplayNameWithOrg(receiver)
               holder.itemView!!.findViewById<LanButton>(R.id.btnAgree)?.isEnabled =true
               holder.itemView!!.findViewById<LanButton>(R.id.btnReject)?.isEnabled =true
               holder.containerView?.isEnabled = true
           }
           else{
              // Neither side could be resolved to a User. The row falls back to the default avatar
              // and the raw name string: bean.requester when this side is the receiver, otherwise
              // bean.receiver.
              GlideImageManager.getInstance().displayResourceImage(holder.itemView.findViewById(R.id.ivAvatar),R.drawable.ic_user_avatar)
               holder.itemView!!.findViewById<CustomTextView>(R.id.tvName).text=if(isReceiver) bean.requester else bean.receiver
               holder.itemView!!.findViewById<LanButton>(R.id.btnAgree)?.isEnabled =true
               holder.itemView!!.findViewById<LanButton>(R.id.btnReject)?.isEnabled =true
               holder.containerView?.isEnabled = true
              Log.w(TAG,"the notification msg is illegal")
           }
           // Agree and reject labels and the reject button style are set for every friend row. The
           // reset after this block only toggles visibility and the agree text, so this styling
           // stays in place.
           holder.itemView!!.findViewById<LanButton>(R.id.btnAgree).text=ResourceUtils.getString(context,R.string.approval_agree)
           holder.itemView!!.findViewById<LanButton>(R.id.btnReject).setTextColor(context.resources.getColor(R.color.gray_99))
           holder.itemView!!.findViewById<LanButton>(R.id.btnReject).text=ResourceUtils.getString(context,R.string.approval_reject)
           holder.itemView!!.findViewById<LanButton>(R.id.btnReject).background=context.resources.getDrawable(R.drawable.btn_approval_reject_sel)
       }else if(requestType.startsWith("friendsandmucrooms_notification.mucroom")){//加群的事件消息
           GlideImageManager.getInstance().loadImageFromResource(holder.itemView!!.findViewById(R.id.ivNotificationType),R.drawable.ic_avatar_notice_groups)
           holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationTypeName).text=ResourceUtils.getString(context,R.string.group_notify_message)
           if(contentVisible){//如果是拒绝也会显示原因这里
               holder.itemView.findViewById<CustomTextView>(R.id.tvNotificationHint).text=bean.reason
           }

           // Only the requester side gets the group avatar and name here. For the receiving side
           // of mucroom_request and the accepted and rejected replies, the requester's avatar and
           // name are set in the when block below.
           if(isRequester){//是否发起者，仅仅对于用户申请加群有效
              GlideImageManager.getInstance().displayGroupAvatar(bean.groupAvatarUrl,holder.itemView.findViewById(R.id.ivAvatar))
              holder.itemView.findViewById<CustomTextView>(R.id.tvName).text=groupName
           }

       }else if(requestType.startsWith("friendsandmucrooms_notification.complain")){//投诉或者申请投诉的消息
           GlideImageManager.getInstance().loadImageFromResource(holder.itemView!!.findViewById(R.id.ivNotificationType),R.mipmap.complaint_icon)
           holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationTypeName).text=ResourceUtils.getString(context,R.string.lng_complain_item)
           // This group avatar is always replaced below by either the target user's avatar or the
           // looked-up group's avatar, chosen by target_type.
           GlideImageManager.getInstance().displayGroupAvatar(bean.groupAvatarUrl,holder.itemView.findViewById(R.id.ivAvatar))
           var groupNameTmp: CharSequence? = null
           // groupNameTmp holds the complained-about target's display name: the local nickName
           // when it exists and is non-empty, otherwise the raw target_username or target_mucroom.
           // This is the value passed into the title format strings below.
           if (bean.target_type == "user") {
               GlideImageManager.getInstance().displayUserAvatar(bean.target_username, holder.itemView.findViewById<CircleImageView>(R.id.ivAvatar))
               val user = UserManager.getInstance().getUserByNameFromLoacl(bean.target_username)
               Log.i(TAG,"notificationBean.receiver is "+bean.target_username +","+(user==null))
               groupNameTmp = user?.nickName
               if(groupNameTmp.isNullOrEmpty()){
                   groupNameTmp = bean.target_username
               }
           } else {
               val group = GroupManager.getInstance().getGroupBySimpleName(bean.target_mucroom)
               // When the group is not known locally, an empty string is passed as the avatar url.
               GlideImageManager.getInstance().displayGroupAvatar(group?.avatarUrl ?: "", holder.itemView.findViewById(R.id.ivAvatar))
               groupNameTmp = group?.nickName
               if(groupNameTmp.isNullOrEmpty())
                   groupNameTmp = bean.target_mucroom
           }
           // The old layout puts the target into a single title string and shows the reason as the
           // hint. The new layout picks a title from content_type and shows the complaint type as
           // the hint.
           if(useOldUi(bean)) {
               holder.itemView.findViewById<CustomTextView>(R.id.tvName).text = ResourceUtils.getString(context,R.string.lng_complain_item_title, groupNameTmp)
               if (contentVisible) {//如果是拒绝也会显示原因这里
                   holder.itemView.findViewById<CustomTextView>(R.id.tvNotificationHint).text = bean.reason
               }
           } else{
               // Each known content_type maps to a format string that takes the target name. Any
               // other value, including an empty one, leaves tvName blank. For example, "handled"
               // with target "team" yields the lng_report_handled text formatted with "team".
               holder.itemView.findViewById<CustomTextView>(R.id.tvName).text = when(bean.content_type){
                        "platform_pending"->ResourceUtils.getString(context, R.string.lng_report_platform_pending,groupNameTmp)
                       "pending"->ResourceUtils.getString(context, R.string.lng_report_pending,groupNameTmp)
                       "platform_processing"->ResourceUtils.getString(context, R.string.lng_report_platform_processing,groupNameTmp)
                       "platform_handled"->ResourceUtils.getString(context, R.string.lng_report_platform_handled,groupNameTmp)
                       "canceled"->context.getString(R.string.lng_report_canceled,groupNameTmp)
                       "handled"->ResourceUtils.getString(context, R.string.lng_report_handled,groupNameTmp)
                       "added"->context.getString(R.string.lng_report_added,groupNameTmp)
                       "close"->ResourceUtils.getString(context, R.string.lng_report_close,groupNameTmp)
                       else->""
                   }
               holder.itemView.findViewById<CustomTextView>(R.id.tvNotificationHint).text = context.getString(R.string.lng_complain_item_type, AKTools.getStrForNewComplaint(context,bean.new_complain_type))
           }
       }
       // This reset brings every sub-view back to its default: the unknown label, name-only text,
       // group remark, approval bar, server id and tvFriendBefore are hidden, and everything else
       // is shown. The exact-type branches below only change what differs from this default.
       holder.itemView!!.findViewById<CustomTextView>(R.id.unknown).gone()
       holder.itemView!!.findViewById<LinearLayout>(R.id.content1).visible()
       holder.itemView!!.findViewById<ConstraintLayout>(R.id.content2).visible()
       holder.itemView!!.findViewById<View>(R.id.split1).visible()
       holder.itemView!!.findViewById<View>(R.id.split2).visible()
       holder.itemView!!.findViewById<CustomTextView>(R.id.tvName).visible()
       holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).visible()
       holder.itemView!!.findViewById<CustomTextView>(R.id.tvNameOnly).gone()
       holder.itemView!!.findViewById<CustomTextView>(R.id.tvRemark4Group).gone()
       holder.itemView!!.findViewById<ConstraintLayout>(R.id.layoutApproval).gone()
       holder.itemView!!.findViewById<LanButton>(R.id.btnReject).visible()
       holder.itemView!!.findViewById<LanButton>(R.id.btnAgree).text=ResourceUtils.getString(context,R.string.approval_agree)
       holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).visible()
       holder.itemView!!.findViewById<CustomTextView>(R.id.serverId).gone()
       holder.itemView!!.findViewById<CustomTextView>(R.id.tvFriendBefore).gone()
       // The case strings are exact matches. A type that passed a prefix test above but matches
       // none of these falls into the else branch, which replaces the whole row with the
       // unknown-message label.
       when (requestType) {
           //投诉消息
           "friendsandmucrooms_notification.complain" -> {
               val isTargetTypeUser = bean.target_type == "user"

               // Complaint rows never show a status. Their only action is the agree button,
               // relabelled as "show detail", while reject stays hidden.
               holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).gone()

               if(useOldUi(bean)) {
                   if (!contentVisible)
                       holder.itemView.findViewById<CustomTextView>(R.id.tvNotificationHint).text = context.getString(R.string.lng_complain_item_type, AKTools.getStrForNewComplaint(context,bean.new_complain_type))
                   // added_complain_count is a string. A value such as "3" shows the
                   // extra-complaint line with 3 filled in, while an empty value or "0" keeps it
                   // hidden.
                   val count = bean.added_complain_count
                   if (!count.isNullOrEmpty() && count != "0") {
                       holder.itemView.findViewById<CustomTextView>(R.id.tvFriendBefore).text = ResourceUtils.getString(context, R.string.lng_complain_item_add_complain, count)
                       holder.itemView.findViewById<CustomTextView>(R.id.tvFriendBefore).visible()
                   } else {
                       holder.itemView.findViewById<CustomTextView>(R.id.tvFriendBefore).gone()
                   }
               }
                holder.itemView!!.findViewById<LanButton>(R.id.btnReject).gone()
                holder.itemView!!.findViewById<ConstraintLayout>(R.id.layoutApproval).visible()
                val btnShowDetail = holder.itemView!!.findViewById<LanButton>(R.id.btnAgree)
                btnShowDetail.text = ResourceUtils.getString(context,R.string.lng_complain_item_show_detail)
                // Both handlers read the ChatMessage from the clicked view's tag. bind sets the
                // button tag before this runs and sets itemView.tag after it, so both tags are in
                // place by the time a click happens. Setting these listeners replaces the host's
                // agree and item listeners on this row until the next bind.
                btnShowDetail.setOnClickListener {
                    val message = it.tag as ChatMessage
                    openComplaint(message,context)
                }
                holder.itemView.setOnClickListener {
                    val message = it.tag as ChatMessage
                    openComplaint(message,context)
                }
           }
           "friendsandmucrooms_notification.friend_request"->{//添加好友请求
               // The receiving side of a pending friend request gets the approval bar instead of a
               // status line. The requesting side instead sees a waiting-for-verification status.
               if(isReceiver) {
                   holder.itemView!!.findViewById<ConstraintLayout>(R.id.layoutApproval).visible()
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).gone()
                       if(!contentVisible)
                           holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).text=ResourceUtils.getString(context,R.string.hint_item_notification_receiver)
                   // When a name contains "#", the part after the first "#" is the server. The
                   // label reads "@" + akeyId + ":" + server and is capped near 30 characters.
                   // Example: a 25-character akeyId and ":srv01" give 32 characters, so the first
                   // 30 - 6 = 24 characters are kept, then "..." and ":srv01" follow. If the
                   // server part alone is 30 or longer, the label becomes the first 5 characters +
                   // "..." + the first 25 characters of the server part.
                   if(requester!=null&&requester.name.contains("#")&&requester.name.split("#").size>1){
                            holder.itemView!!.findViewById<CustomTextView>(R.id.serverId).visible()
                           var domain="@"+if(requester.akeyId.isNullOrEmpty()) "" else requester.akeyId
                           val server = ":${requester.name.split("#")[1]}"
                           domain += server
                           if(domain.length>=30){
                               if(server.length<30){
                                   domain=domain.substring(0,30-server.length)+"..."+server
                               }else{
                                   domain=domain.substring(0,5)+"..."+server.substring(0,25)
                               }
                           }
                           holder.itemView!!.findViewById<CustomTextView>(R.id.serverId).text=domain
                       }
                   // Adds the requester's former nickname line when there is one. Without it,
                   // tvFriendBefore stays hidden from the reset above.
                   showRequesterNickName(bean, holder, context)
                } else if(isRequester){
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).text=ResourceUtils.getString(context,R.string.wait_verification)
                   if(!contentVisible)
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).text =ResourceUtils.getString(context,R.string.hint_item_notification_requester)
                   // Uses the same server-id label and truncation as the receiver branch, built
                   // from the receiver's name and akeyId.
                   if(receiver!=null&&receiver.name.contains("#")&&receiver.name.split("#").size>1){
                       holder.itemView!!.findViewById<CustomTextView>(R.id.serverId).visible()
                       var domain="@"+if(receiver.akeyId.isNullOrEmpty()) "" else receiver.akeyId
                       val server = ":${receiver.name.split("#")[1]}"
                       domain += server
                       if(domain.length>=30){
                           if(server.length<30){
                               domain=domain.substring(0,30-server.length)+"..."+server
                           }else{
                               domain=domain.substring(0,5)+"..."+server.substring(0,25)
                           }
                       }
                       holder.itemView!!.findViewById<CustomTextView>(R.id.serverId).text=domain
                   }
                }

           }

           "friendsandmucrooms_notification.friend_request_accepted"->{//添加好友时的请求被接受消息
               // After acceptance, both sides only show a status line and a default hint. The
               // approval bar stays hidden from the reset.
               if(isReceiver){//如果是接收者端
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).text=ResourceUtils.getString(context,R.string.had_accept)
                   if(!contentVisible)
                       holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).text=ResourceUtils.getString(context,R.string.hint_item_notification_receiver)
                   showRequesterNickName(bean, holder, context)
               }else if(isRequester){//如果是发起者端
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).text=ResourceUtils.getString(context,R.string.item_notification_friend_request_accepted_requester)
                   if(!contentVisible){
                       holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).text=ResourceUtils.getString(context,R.string.hint_item_notification_requester)
                   }
               }
           }
           "friendsandmucrooms_notification.friend_request_forbidden"->{
               // The status string here is read through BroadcastHelper.getResource() rather than
               // through the row's context. This branch does not depend on which side this is.
               holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).text=ResourceUtils.getString(BroadcastHelper.getResource(),R.string.forbidden_add_friend)
               showRequesterNickName(bean, holder, context)
           }
           "friendsandmucrooms_notification.friend_request_rejected"->{
               if(isReceiver){//如果是接收者端
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).text=ResourceUtils.getString(context,R.string.had_reject)
                   if(!contentVisible)
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).text=ResourceUtils.getString(context,R.string.hint_item_notification_receiver)
                   showRequesterNickName(bean, holder, context)
               }else if(isRequester) {//如果是发起者端
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).text=ResourceUtils.getString(context,R.string.item_notification_friend_request_rejected_requester)
                   if(!contentVisible){
                       holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).text=ResourceUtils.getString(context,R.string.hint_item_notification_requester)
                   }
               }
           }
           "friendsandmucrooms_notification.mucroom_request"->{//加群请求
                // On the requester's side the row keeps the group avatar and name from the prefix
                // pass. On any other side, the requester's avatar and name replace them, and the
                // request reason is shown in tvRemark4Group.
                if(isRequester){//是发起者
                    holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).text=ResourceUtils.getString(context,R.string.wait_verification)
                    if(!contentVisible)
                    holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).text= ResourceUtils.getString(context,R.string.item_notification_mucroom_request_requester)
                }else{//是接收者
                   GlideImageManager.getInstance().displayUserAvatar(requester,holder.itemView.findViewById(R.id.ivAvatar))
                   if(requester==null){
                       holder.itemView.findViewById<CustomTextView>(R.id.tvName).text=bean.requester
                   }else{
                       holder.itemView.findViewById<CustomTextView>(R.id.tvName).text= UserNameUtils.getUserDisplayNameWithOrg(requester)
                   }
                    if(contentVisible){
                        holder.itemView.findViewById<CustomTextView>(R.id.tvRemark4Group).visible()
                        holder.itemView.findViewById<CustomTextView>(R.id.tvRemark4Group).text=bean.reason
                    }
                    holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).text= ResourceUtils.getString(context,R.string.item_notification_mucroom_request_receiver,groupName)
                    holder.itemView!!.findViewById<ConstraintLayout>(R.id.layoutApproval).visible()
                    holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).gone()
                }
           }

           "friendsandmucrooms_notification.mucroom_request_accepted"->{//群请求被允许
               // The requester's side is only filled when the operator is known locally, because
               // the status names the operator. Otherwise the row is filled from the receiving
               // side's view if the requester is known. If neither user is known, only the prefix
               // and reset defaults remain.
               if(isRequester&&operater!=null){//是发起者
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).text = ResourceUtils.getString(context, R.string.item_notification_mucroom_request_accepted_requester, UserNameUtils.getUserDisplayNameWithoutOrgGroup(operater))
                   if (!contentVisible)
                       holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).text = ResourceUtils.getString(context, R.string.item_notification_mucroom_request_requester)
               }else if(requester!=null){
                   GlideImageManager.getInstance().displayUserAvatar(requester,holder.itemView.findViewById(R.id.ivAvatar))
                   holder.itemView.findViewById<CustomTextView>(R.id.tvName).text=UserNameUtils.getUserDisplayNameWithOrg(requester)
                   holder.itemView.findViewById<CustomTextView>(R.id.tvStatus).text=ResourceUtils.getString(context,R.string.had_accept)
                   if(!contentVisible)
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).text= ResourceUtils.getString(context,R.string.item_notification_mucroom_request_accepted_receiver,groupName)
               }
           }
           "friendsandmucrooms_notification.mucroom_request_rejected"->{//群请求被拒绝
               if(isRequester&&operater!=null){//是发起者
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).text=ResourceUtils.getString(context,R.string.item_notification_mucroom_request_rejected_requester,UserNameUtils.getUserDisplayNameWithoutOrgGroup(operater))
                   if(!contentVisible)
                  holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).text=ResourceUtils.getString(context,R.string.item_notification_mucroom_request_requester)
               }else if(requester!=null){
                   GlideImageManager.getInstance().displayUserAvatar(requester,holder.itemView.findViewById(R.id.ivAvatar))
                   holder.itemView.findViewById<CustomTextView>(R.id.tvName).text=UserNameUtils.getUserDisplayNameWithOrg(requester)
                   holder.itemView.findViewById<CustomTextView>(R.id.tvStatus).text=ResourceUtils.getString(context,R.string.had_reject)
                   if(!contentVisible)
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).text=ResourceUtils.getString(context,R.string.item_notification_mucroom_request_rejected_receiver,groupName)
               }
           }

           "friendsandmucrooms_notification.mucroom_destroyed"->{//群被解散
              // The destroyed and quit rows show the group name alone in tvNameOnly, with no hint
              // line. The status text tells the two events apart.
              GlideImageManager.getInstance().displayGroupAvatar(bean.groupAvatarUrl,holder.itemView.findViewById(R.id.ivAvatar))
              holder.itemView!!.findViewById<CustomTextView>(R.id.tvNameOnly).text=groupName
              holder.itemView!!.findViewById<CustomTextView>(R.id.tvNameOnly).visible()
              holder.itemView!!.findViewById<CustomTextView>(R.id.tvName).gone()
              holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).gone()
              holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).text=ResourceUtils.getString(context,R.string.item_notification_mucroom_destroyed_receiver)
           }

           "friendsandmucrooms_notification.mucroom_quit"->{//退群
              // This is the same layout as mucroom_destroyed. Only the status string differs.
              GlideImageManager.getInstance().displayGroupAvatar(bean.groupAvatarUrl,holder.itemView.findViewById(R.id.ivAvatar))
              holder.itemView!!.findViewById<CustomTextView>(R.id.tvNameOnly).text=groupName
              holder.itemView!!.findViewById<CustomTextView>(R.id.tvNameOnly).visible()
              holder.itemView!!.findViewById<CustomTextView>(R.id.tvName).gone()
              holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).gone()
              holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).text=ResourceUtils.getString(context,R.string.item_notification_mucroom_quit_receiver)
            }

           "friendsandmucrooms_notification.friend_deleted"->{//好友关系被解除
               // The name prefers the display name with organisation and falls back to the raw
               // bean.requester when the user is unknown or the display name is empty.
               var content:CharSequence? = null
               if(requester==null){
                   holder.containerView?.isEnabled = true
                   content=bean.requester
               }
               else {
                   holder.containerView?.isEnabled = true
                   content=UserNameUtils.getUserDisplayNameWithOrg(requester).toString()
               }
               content  =   if (content.isNullOrEmpty()) {
                   bean.requester
               } else {
                   content
               }
               Log.i(TAG,"notificationBean.requester is "+bean.requester)
               holder.itemView!!.findViewById<CustomTextView>(R.id.tvNameOnly).text=content
               holder.itemView!!.findViewById<CustomTextView>(R.id.tvName).gone()
               holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).gone()
               holder.itemView!!.findViewById<CustomTextView>(R.id.tvNameOnly).visible()
               // When the bean carries content text, the row switches from the single name-only
               // line to the name plus hint layout and shows that content as the hint.
               if(bean.content.length>0) {
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvName).text = content
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvName).visible()
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvNameOnly).gone()
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).visible()
                   holder.itemView!!.findViewById<CustomTextView>(R.id.tvNotificationHint).text= bean.content
               }
               holder.itemView!!.findViewById<CustomTextView>(R.id.tvStatus).text=ResourceUtils.getString(context,R.string.item_notification_friend_deleted_receiver)
           }

           else->{//非法的消息
               // An unrecognised type gets a click listener that does nothing, in place of the
               // host's item listener, and the whole body is swapped for the unknown-message text.
               holder.itemView?.setOnClickListener(::onEmptyClick)
               holder.itemView!!.findViewById<CustomTextView>(R.id.unknown).text=ResourceUtils.getString(context,R.string.unknown_msg_hint)
               holder.itemView!!.findViewById<CustomTextView>(R.id.unknown).visible()
               holder.itemView!!.findViewById<LinearLayout>(R.id.content1).gone()
               holder.itemView!!.findViewById<ConstraintLayout>(R.id.content2).gone()
               holder.itemView!!.findViewById<ConstraintLayout>(R.id.layoutApproval).gone()
               holder.itemView!!.findViewById<View>(R.id.split1).gone()
               holder.itemView!!.findViewById<View>(R.id.split2).gone()
           }
       }
   }

   /**
    * Returns true when the account's server is an old one, or when both content_type and
    * canceled_count are empty. Example: content_type "pending" on a new server gives false, while
    * content_type "" with canceled_count "" gives true.
    */
   fun useOldUi(notificationBean: NotificationBean):Boolean{
       return (AccountManager2.getInstance().isOldServer()
              || (notificationBean.content_type.length==0 && notificationBean.canceled_count.length == 0) )
   }

    /**
     * Opens a complaint in one of two ways: as a report web page when the app configuration
     * enables web reports, otherwise as a native activity.
     */
    private fun openComplaint(message: ChatMessage, context: Context) {
        val config = AKCAppConfiguration
        if(config.useWebReport()){
            val type = message.notificationBean.content_type
            // target_type "user" is sent as "account", and any other value as "group", in the
            // peer-list URL.
            val person = if(message.notificationBean.target_type =="user") "account" else "group"
            // Pending and platform_pending complaints open the single report by detail_id. Every
            // other state opens the peer list filtered by type, the server's enterpriseId and the
            // bean's receiver. The web page is started with the adapter's mContext, while the
            // native intent uses the row's context.
            val url = when(type){
                "pending","platform_pending"->"${config.ReportPending()}reportId=${message.notificationBean.detail_id}"
                else->"${config.ReportPeerList()}type=$person&orgId=${AccountManager2.getInstance().server.enterpriseId}&targetId=${message.notificationBean.receiver}"
            }
            AkeyChatUtils.startWebActivityForReport(url,this.mContext)
        }else{
            // An old server opens ComplaintDetailsActivity, and a new one opens
            // NewComplaintListActivity. In both cases the message's uniqueId is passed under
            // "message.prop.id".
            val intent = if (AccountManager2.getInstance().isOldServer()){
                Intent(context, ComplaintDetailsActivity::class.java)
            }
            else {
                Intent(context, NewComplaintListActivity::class.java)
            }
            intent.putExtra("message.prop.id",message.uniqueId )
            context.startActivity(intent)
        }
    }

    /**
     * This empty handler keeps unknown-type rows from triggering the host's item click.
     */
    private fun onEmptyClick(v:View){

    }

   /**
    * Only shows the former-nickname line when requesterNickName is non-empty. It never hides the
    * line itself, because the reset in bindNotification already did that.
    */
   private fun showRequesterNickName(bean: NotificationBean, holder: NotificationViewHolder, context: Context) {
       if (bean.requesterNickName.length > 0) {
           holder.itemView!!.findViewById<CustomTextView>(R.id.tvFriendBefore).text = ResourceUtils.getString(context,R.string.notification_hint_friend_before, bean.requesterNickName)
           holder.itemView!!.findViewById<CustomTextView>(R.id.tvFriendBefore).visible()
       }
   }
   /**
    * 添加数据
    */
   fun addData(list: MutableList<ChatMessage>){
       // Appends the new messages to the existing list and redraws the whole list. The list is
       // only taken over directly if the adapter holds none.
       if(chatMessages ==null){
           chatMessages = list
           notifyDataSetChanged()
       }else {
           chatMessages?.addAll(list)
           notifyDataSetChanged()
       }
   }
   /**
    * Inserts at position 0 and notifies a single insertion, so existing rows shift down by one
    * without a full redraw.
    */
   fun addMessageInTop(chatMessage: ChatMessage){
       chatMessages?.add(0,chatMessage)
       notifyItemInserted(0)
   }
   /**
    * This is the same field that setItemClickListener writes. bind attaches it to each row.
    */
   var mClick:View.OnClickListener?
        get() = clickListener
        set(listener) { this.clickListener = listener }

   /**
    * chatMessages is set to an empty ArrayList before refreshData runs. refreshData therefore
    * takes its clear-and-addAll path and copies the constructor list.
    */
   init {
       this.chatMessages = ArrayList()
       refreshData(list as MutableList<ChatMessage>?)
   }

   /**
    * A null list is ignored and the current contents are kept. Otherwise the contents are replaced
    * in place and the whole list is redrawn.
    */
   fun refreshData(list: MutableList<ChatMessage>?) {
       if (list == null) {
           Log.w(TAG, "ApprovalList is null cancel update")
           return
       }
       if (chatMessages == null) {
           chatMessages = list
       } else {
           chatMessages?.clear()
           chatMessages?.addAll(list)
       }
       notifyDataSetChanged()
   }

   fun setContentOnLongClickListener(contentOnLongClickListener: View.OnLongClickListener) {
       this.contentLongClickListener = contentOnLongClickListener
   }


   fun setItemClickListener(listener: View.OnClickListener) {
       clickListener = listener
   }


   fun setOnAgreeClickListener(onAgreeClickListener: View.OnClickListener) {
       this.agreeClickListener = onAgreeClickListener
   }

   fun setOnDeleteClickListener(clickListener: View.OnClickListener) {
       this.deleteClickListener = clickListener
   }

   fun setOnRejectCLickListener(onRejectClickListener: View.OnClickListener) {
       this.rejectClickListener = onRejectClickListener
   }

   fun setWithdrawClickListener(withdraw: View.OnClickListener) {
       this.withdrawClickListener = withdraw
   }

   /**
    * Reports 0 when there is no list, so the RecyclerView shows no rows.
    */
   override fun getItemCount(): Int = if(chatMessages == null) 0 else chatMessages!!.size

   @SuppressLint("ClickableViewAccessibility")
   override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
       // The bean must be stored in the shared field before holder.bind runs, because bind reads
       // that field rather than the message's own bean.
       val msg=chatMessages!![position]
       notificationBean = msg.notificationBean
       holder.bind(msg)
   }

   /**
    * Each row inflates item_notification with the parent passed in and attachToRoot set to false,
    * so the RecyclerView adds the view itself.
    */
   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
       val itemView=LayoutInflater.from(mContext).inflate(R.layout.item_notification,parent,false)
       return NotificationViewHolder(itemView)
   }

   /**
    * containerView is the same view as itemView; it is exposed through LayoutContainer.
    */
   inner class NotificationViewHolder(override val containerView: View):RecyclerView.ViewHolder(containerView),LayoutContainer {


       fun bind(chatMessage: ChatMessage) {
           // This is set on every bind, before any type-specific work, so a recycled row never
           // shows the previous message's time.
           itemView.findViewById<CustomTextView>(R.id.tvNotificationTime).text = DateUtils.getDisplayTime(this@NotificationListAdapter.mContext,chatMessage.timestamp)
           // The agree, reject and delete views carry the message as their tag. The shared host
           // listeners read it from the tag to tell which row was clicked.
           itemView.findViewById<LanButton>(R.id.btnAgree).tag = chatMessage
           itemView.findViewById<LanButton>(R.id.btnReject).tag = chatMessage
           itemView.findViewById<ImageView>(R.id.ivNoticeDelete).tag = chatMessage
           // The host's listeners are re-applied on every bind. This undoes any complaint or
           // unknown-type handlers a recycled holder got from its previous message.
           itemView.setOnClickListener(mClick)
           itemView.findViewById<LanButton>(R.id.btnAgree).setOnClickListener(agreeClickListener)
           itemView.findViewById<LanButton>(R.id.btnReject).setOnClickListener(rejectClickListener)
           itemView.findViewById<ImageView>(R.id.ivNoticeDelete).setOnClickListener(deleteClickListener)
           itemView.setOnLongClickListener(contentLongClickListener)
           // An unread received message is marked read before the event is posted. Binding the
           // same message again therefore does not post a second MessageReadEvent.
           if("recv_message"==chatMessage.dir&&chatMessage.readStatus=="unread") {
               chatMessage.readStatus= "read"
               EventBus.getDefault().post(MessageReadEvent(chatMessage))
           }

           // Rows whose message has no NotificationBean skip bindNotification. They only get the
           // time, tags and listeners set above.
           if(notificationBean!=null){//拿到bean
               bindNotification(this, notificationBean!!)

           }
           // The item view's tag is set after bindNotification. The complaint click handlers read
           // it only at click time, so it is set by then.
           itemView.tag=chatMessage
       }
   }
}
