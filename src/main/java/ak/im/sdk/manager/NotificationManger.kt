/*
 * Loads friend, group and complaint notifications from the local message history and turns each
 * notification payload into display text. A single shared instance serves the queries and the text
 * building. queryNotificationList builds a paged SQL query, and queryNotificationListWithRx wraps
 * it for reactive callers. Both parseNotificationBean2Hint and setNotificationMoreInfo first run
 * handleStrangerUser, which rewrites the bean's requester and receiver from their jids. Only after
 * that do they compare those names with the current user's name to work out who the current user
 * is in the event. The hint method then picks a string resource from the notification type and
 * that role, while the other method sets the bean's needNoticeUser flag.
 */
package ak.im.sdk.manager

import ak.im.module.ChatMessage
import ak.im.module.Group
import ak.im.module.NotificationBean
import ak.im.module.User
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import ak.im.res.BroadcastHelper
import ak.im.R
import ak.im.utils.UserNameUtils

/**
 * The private constructor means the only instance is the one created in InstanceHolder and handed
 * out by getInstance.
 */
class NotificationManger private constructor() {

    var notificationChatMsg: ChatMessage?=null

    //首次访问时拼接通知会话的jid
    var notificationWith=""
    get() {
        // An empty field means the value has not been built yet. The first read builds it from the
        // current account server's xmppDomain and caches it, so later reads keep that value even
        // if the account's server changes.
        if (field.isEmpty()){
            field =
                "notification_friendsandmucrooms@notification." + AccountManager2.getInstance().server.xmppDomain   //通知jid
        }
        return field
    }
        private set

    /**
     * The JVM initialises a nested object only once, on first access, so INSTANCE is created
     * exactly once even under concurrent first calls.
     */
    private object InstanceHolder{
        val INSTANCE = NotificationManger()
    }

    companion object {

        /**
         * The default lazy delegate is synchronized, so every caller of getInstance receives the
         * same object.
         */
        private val holder: NotificationManger by lazy { InstanceHolder.INSTANCE }

        fun getInstance() = holder
    }

    /**
     * Returns one page of notification messages, newest first. frontIndex is how many rows to skip
     * and offset is how many rows to return. For example, frontIndex 20 with offset 10 binds LIMIT
     * 20, 10, which gives the 21st to 30th newest rows. Any exception is logged and swallowed, so
     * callers get an empty list instead of a throw.
     */
    private fun queryNotificationList(frontIndex:Int, offset:Int, notificationListType:String): MutableList<ChatMessage> {

        //创建SQL
        //按通知列表类型过滤好友、群组和举报消息
        var sqlFilterType =  when(notificationListType){
            "type_notification_fragment_friend" -> {
                Log.d("NotificationManger", "sqlFilterType is friendsandmucrooms_notification.friend")
                "friendsandmucrooms_notification.friend"
            }
            "type_notification_fragment_complaint" -> {
                Log.d("NotificationManger", "sqlFilterType is friendsandmucrooms_notification.mucroom")
                "friendsandmucrooms_notification.complain"
            }
            "type_notification_fragment_group" -> {
                Log.d("NotificationManger", "sqlFilterType is friendsandmucrooms_notification.mucroom")
                "friendsandmucrooms_notification.mucroom"
            }
            else -> {
                Log.d("NotificationManger", "sqlFilterType is All")
                ""
            }
        }
        // The trailing % makes this a prefix match. "friendsandmucrooms_notification.mucroom%"
        // matches mucroom_request, mucroom_quit, mucroom_destroyed and so on. The interpolated
        // value can only be one of the fixed strings from the when above.
        val sqlFilter = " AND type LIKE \"$sqlFilterType%\" "

        // This empty list is what gets returned if the query throws before the assignment below.
        var msgList: MutableList<ChatMessage> = mutableListOf()

        val sql = StringBuilder()
        try {
            // Step 1：query
            // 1.1 builder sql
            sql.append("SELECT * from(SELECT * FROM ").append("im_msg_his")
                .append(" WHERE ").append("chatType = \"session_type_notification\" ")
                .append(" AND status!=\"hide\" ")
            if (sqlFilterType.isNotEmpty()) {
                sql.append(sqlFilter)
                Log.d("NotificationManger", "sqlFilter is $sqlFilter")
            }
            // The two placeholders are bound in order from the limit array: first the rows to
            // skip, then the row count.
            sql.append(" ORDER BY timestamp DESC  LIMIT ? , ? )")
            Log.i("NotificationManger", "query approval notification sql:" + sql)
            //Step 2:时间
            val start = System.currentTimeMillis()
            //Step 3：对 offset 值处理
            val rightLimit = when {
                offset < 0 -> {
                    0
                }
                else -> {
                    offset
                }
            }
            // Step 4 ：查询
            val limit = arrayOf("" + frontIndex, "" + rightLimit)
            msgList= MessageManager.getInstance().queryForList(MessageManager.getInstance().chatMessageRowMapper,sql.toString(),limit)
            // queryForList is a Java call, so its result is checked for null before its size is
            // read below.
            if (msgList == null){
                msgList= mutableListOf()
            }
            val end = System.currentTimeMillis()
            Log.d("NotificationManger", "sql is $sql")
            Log.w(
                "NotificationManger", "query time diff:"
                        + (end - start) + ",count:"
                        + msgList.size + ",left limit:"
                        + frontIndex + ",right limit:" + rightLimit
            )
        } catch (e: Exception) {
            Log.e("NotificationManger", "query message list excp")
            e.printStackTrace()
        }
        return msgList
    }

    /**
     * Returns true for names that should not be looked up: null, empty, or containing an
     * underscore. For example, "alice" gives false and is looked up, while "a_b" gives true and is
     * skipped.
     */
    fun checkName(name:String?):Boolean{
        return name.isNullOrEmpty() || name.contains("_")
    }
    /**
     * 获取通知显示的Tile，分好友，群组
     */
    fun getSystemNoticeTile(notificationType:String): String {
        var noticeTile: String = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_default_hint)
        if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {
            noticeTile = ResourceUtils.getString(BroadcastHelper.getResource(),R.string.friend_notify)
        } else if (notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {
            noticeTile = ResourceUtils.getString(BroadcastHelper.getResource(),R.string.group_notify)
        } else {
            Log.e("NotificationManger", "unKnow notification type : $notificationType")
        }
        return noticeTile
    }
    /**
     *  处理陌生用户
     *  0.根据jid补全接收者和请求者的用户名
     *  1.获取请求者、操作者和接收者的用户信息
     */
    fun handleStrangerUser(notificationBean: NotificationBean){
        var receiverJid = notificationBean.receiverJid
        var requesterJid = notificationBean.requesterJid
        val accountManager=AccountManager2.getInstance()
        val userManager=UserManager.getInstance()
        // Both jid blocks run before the names are read below, so the lookups and later role
        // checks use the names taken from the jids.
        if(!receiverJid.isNullOrEmpty()){
            val receiverJidServerId = accountManager.getServerIdByJid(receiverJid)
            if(!receiverJidServerId.isNullOrEmpty()){
                val receiver =userManager.getUserNameByJid(receiverJid)
                notificationBean.receiver=receiver
            }
        }
        if(!requesterJid.isNullOrEmpty()){
            val requesterJidServerId=accountManager.getServerIdByJid(requesterJid)
            if(!requesterJidServerId.isNullOrEmpty()){
                val requester = userManager.getUserNameByJid(requesterJid)
                notificationBean.requester=requester
            }

        }
        val requester=notificationBean.requester
        val receiver=notificationBean.receiver
        val operator=notificationBean.operator
        val remoteUser=notificationBean.remoteUser //需要关心remoteUser吗？？
        if(!checkName(requester)){
            userManager.getUserInfoByName(requester,true,false) //请求发起者
        }
        if(!checkName(operator)){
            userManager.getUserInfoByName(operator,true,false)  //谁邀请的我。比如审批人。比如服务器是退出群组的人
        }
        if(!checkName(receiver)){
            userManager.getUserInfoByName(receiver,true,false)  //陌生人
        }
    }
    /**
     * 判断操作着是不是自己
     */
    fun isOperator(operator: String):Boolean{
        if(TextUtils.isEmpty(operator)){
            Log.d("NotificationManger","operator is empty")
            return false
        }
        if(UserManager.getInstance().userMe.name == operator){
            return true
        }
        return false
    }
    /**
     * 判断接收者是不是自己
     */
    fun isReceiver(receiver:String):Boolean{
        if(TextUtils.isEmpty(receiver)){
            Log.d("NotificationManger","receiver is empty")
            return false
        }
        if(UserManager.getInstance().userMe.name == receiver){
            return true
        }
        return false
    }
    /**
     * 判断请求者是不是自己
     */
    fun isRequester(requester:String):Boolean{
        if(TextUtils.isEmpty(requester)){
            Log.d("NotificationManger","requester is empty")
            return false
        }
        if(UserManager.getInstance().userMe.name == requester){
            return true
        }
        return false
    }
    /**
     * 通过服务器的Message获取通知的文字
     */
    fun parseNotificationBean2Hint(notificationBean: NotificationBean, notificationType:String,needPrefix:Boolean=false): String {

        //先走一遍userManager，更新陌生人信息
        handleStrangerUser(notificationBean)
        // These lookups pass false as the second argument, unlike the ones in handleStrangerUser,
        // and any of them may return null when the user is not found locally.
        var requester = UserManager.getInstance().getUserInfoByName(notificationBean.requester,false,false)
        val operator = UserManager.getInstance().getUserInfoByName(notificationBean.operator,false,false)
        var receiver = UserManager.getInstance().getUserInfoByName(notificationBean.receiver,false,false)
        val groupNickName = notificationBean.groupNickName
        val isReceiver = holder.isReceiver(notificationBean.receiver)
        val isRequester = holder.isRequester(notificationBean.requester)
        // This role is worked out inline by comparing names and does not call isOperator.
        val isOperator = notificationBean.operator ==UserManager.getInstance().userMe.name
        //本地查不到用户时，用remoteUser补全
        if (isReceiver && requester==null&&notificationBean.remoteUser!=null){
            val user =User()
            user.nickName=notificationBean.remoteUser!!.nick
            user.akeyId=notificationBean.remoteUser!!.akeyid
            requester = user
        }
        if (isRequester && receiver==null&&notificationBean.remoteUser!=null){
            val user =User()
            user.nickName=notificationBean.remoteUser!!.nick
            user.akeyId=notificationBean.remoteUser!!.akeyid
            receiver = user
        }
        var hint: String = when (notificationType) {
            "friendsandmucrooms_notification.mucroom_quit" -> {
                // Only the "kick" exit type produces text. Any other exit type logs an error and
                // returns an empty hint.
                if (notificationBean.exitGroupType == "kick") {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_mucroom_quit_receiver, groupNickName)
                } else {
                    Log.e("NotificationManger", "please check data, type value " + notificationBean.exitGroupType + " should not be here")
                    ""
                }
            }
            "friendsandmucrooms_notification.mucroom_request" -> {
                // For a group request, the requester gets the self wording. Everyone else sees the
                // requester's name, or an empty hint if that user could not be found.
                if (isRequester) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_mucroom_request_requester, groupNickName)
                } else if (requester != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_mucroom_request_receiver,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(requester), groupNickName)
                } else {
                    ""
                }
            }
            "friendsandmucrooms_notification.friend_request_rejected" -> {
                if (isRequester && receiver != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_friend_request_rejected_requester,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(receiver))
                } else if (isRequester && receiver == null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_friend_request_rejected_requester,
                        notificationBean.receiver)
                } else if (isReceiver && requester != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_friend_request_rejected_receiver,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(requester))
                } else if (isReceiver && requester == null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_friend_request_rejected_receiver,
                        notificationBean.requester)
                } else {
                    ""
                }
            }
            "friendsandmucrooms_notification.mucroom_request_accepted" -> {
                // The requester sees who approved, the operator sees whom they approved, and any
                // other member sees both names. If a needed user is missing, the hint is empty.
                if (isRequester && operator != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_mucroom_request_accepted_requester,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(operator))
                } else if (isOperator && requester != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_mucroom_request_accepted_receiver_me,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(requester))
                } else if (requester != null && operator != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_mucroom_request_accepted_receiver_other,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(operator),
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(requester))
                } else {
                    ""
                }
            }
            "friendsandmucrooms_notification.mucroom_request_rejected" -> {
                // Same role order as the accepted case. When the requester or operator cannot be
                // found, the raw name from the bean is used instead.
                if (isRequester && operator != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_mucroom_request_rejected_requester,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(operator))
                } else if (isRequester && operator == null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_mucroom_request_rejected_requester,
                        notificationBean.operator)
                } else if (isOperator && requester != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_mucroom_request_accepted_rejected_me,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(requester))
                } else if (isOperator && requester == null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_mucroom_request_accepted_rejected_me,
                        notificationBean.requester)
                } else if (requester != null && operator != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_mucroom_request_accepted_rejected_other,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(operator),
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(requester))
                } else {
                    ""
                }
            }
            "friendsandmucrooms_notification.complain" -> {
                //举报对象的名字，取不到时用举报目标的原始名
                val nickName = if ("user" == notificationBean.target_type) {
                    var name = if (receiver != null) receiver.nickName else notificationBean.receiver
                    if (name.isEmpty()) {
                        name = notificationBean.target_username
                    }
                    name
                } else {
                    val group: Group? = GroupManager.getInstance().getGroupBySimpleName(notificationBean.target_mucroom)
                    var name = if (group == null) notificationBean.target_mucroom else group.nickName
                    if (name.isEmpty()) {
                        name = notificationBean.target_mucroom
                    }
                    name
                }
                // The complain label is always first. Only content_type "added" appends the
                // report-added text with the name; every other value appends the have-result text,
                // and then the name is not shown.
                ResourceUtils.getString(BroadcastHelper.getResource(), R.string.lng_notification_complain) +
                        if ("added" != notificationBean.content_type) {
                            ResourceUtils.getString(BroadcastHelper.getResource(), R.string.lng_notification_complain_have_result)
                        } else {
                            ResourceUtils.getString(BroadcastHelper.getResource(), R.string.lng_report_added, nickName)
                        }
            }
            "friendsandmucrooms_notification.friend_request" -> {
                if (isRequester && receiver != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_hint_friend_request_requester,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(receiver))
                } else if (isRequester && receiver == null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_hint_friend_request_requester,
                        notificationBean.receiver)
                } else if (isReceiver && requester != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_hint_friend_request_receiver,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(requester))
                } else if (isReceiver && requester == null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_hint_friend_request_receiver,
                        notificationBean.requester)
                } else {
                    ""
                }
            }
            "friendsandmucrooms_notification.friend_request_forbidden" -> {
                // Forbidden friend requests get fixed text whatever the user's role.
                ResourceUtils.getString(BroadcastHelper.getResource(), R.string.forbidden_add_friend)
            }
            "friendsandmucrooms_notification.friend_request_accepted" -> {
                if (isRequester && receiver != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_friend_request_accepted_requester,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(receiver))
                } else if (isRequester && receiver == null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_friend_request_accepted_requester,
                        notificationBean.receiver)
                } else if (isReceiver && requester != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_friend_request_accepted_receiver,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(requester))
                } else if (isReceiver && requester == null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_friend_request_accepted_receiver,
                        notificationBean.requester)
                } else {
                    ""
                }
            }
            "friendsandmucrooms_notification.friend_deleted" -> {
                // Only the deleted friend gets a hint. If the current user is the one who deleted,
                // the hint is empty and an error is logged.
                if (isReceiver && requester != null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_friend_deleted_receiver,
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(requester))
                } else if (isReceiver && requester == null) {
                    ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_friend_deleted_receiver,
                        notificationBean.requester)
                } else {
                    if (isRequester) {
                        Log.e("NotificationManger", "please check data, notification_friend_deleted_requester should not have notification")
                    }
                    ""
                }
            }
            "friendsandmucrooms_notification.mucroom_destroyed" -> {
                ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_mucroom_destroyed_receiver, groupNickName)
            }
            else -> {
                Log.e("NotificationManger", "unKnow notification type : $notificationType")
                ResourceUtils.getString(BroadcastHelper.getResource(), R.string.notification_default_hint)
            }
        }
        // The prefix is added only when needPrefix is true. Complaint and other types get no
        // prefix and always log an error here, even when needPrefix is false.
        if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {
            if (needPrefix) {
                hint = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.friend_notify_prefix) + hint
            }
        } else if (notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {
            if (needPrefix) {
                hint = ResourceUtils.getString(BroadcastHelper.getResource(), R.string.group_notify_prefix) + hint
            }
        } else {
            Log.e("NotificationManger", "unKnow notification type : $notificationType")
        }
        return hint
    }

    /**
     * Creates a cold Observable that runs the query on subscription, on the subscribing thread,
     * and emits exactly one list before completing. Query exceptions are caught inside
     * queryNotificationList, so a failure shows up as an empty list rather than onError.
     */
    fun queryNotificationListWithRx(frontIndex:Int, offset:Int, notificationListType:String): Observable<List<ChatMessage>> {
        return Observable.create { s: ObservableEmitter<List<ChatMessage>> ->
            s.onNext(queryNotificationList(frontIndex,offset,notificationListType))
            s.onComplete()
        }
    }
    /**
     *  设置通知的额外信息
     *  needNoticeUser 是否将未读数加上去
     */
    fun setNotificationMoreInfo(notificationBean: NotificationBean, notificationType:String){
        // Runs before the role checks so they compare the names taken from the jids, just as
        // parseNotificationBean2Hint does.
        handleStrangerUser(notificationBean)
        notificationBean.notificationType=notificationType
        val isReceiver = holder.isReceiver(notificationBean.receiver)
        val isRequester = holder.isRequester(notificationBean.requester)
        var needNoticeUser=true
        when(notificationType){
            "friendsandmucrooms_notification.friend_request"->{
                if(isRequester){
                    needNoticeUser=false
                }
            }
            "friendsandmucrooms_notification.friend_request_accepted"->{
                if(isReceiver){
                    needNoticeUser=false
                }
            }
            "friendsandmucrooms_notification.friend_request_rejected"->{
                if(isReceiver){
                    needNoticeUser=false
                }
            }
            "friendsandmucrooms_notification.mucroom_request_accepted"->          //存疑
            {
                // Here only the requester keeps the flag set; the operator and any other user who
                // is shown this notification have it cleared.
                if(!isRequester){
                    needNoticeUser=false
                }
            }
            "friendsandmucrooms_notification.mucroom_request_rejected"->{
                if(!isRequester){
                    needNoticeUser=false
                }
            }
            "friendsandmucrooms_notification.mucroom_request"->{
                // The requester of a group request has the flag cleared; whoever receives the
                // request keeps it.
                if(isRequester) {
                    needNoticeUser = false
                }
            }
        }
        notificationBean.needNoticeUser=needNoticeUser
    }
}
