/*
 * Builds, parses and updates red-packet chat messages and their tips messages, and turns a tips
 * message into display text. Sending a packet goes through prepareSendRedPacketMessage, which
 * builds a ChatMessage with generateOneRedPacketMessage and hands it on by posting a
 * SendRedPacketEvent; sending a tip saves the message through MessageManager first and then posts
 * MessageEvent and ReceivedMessage. Status upkeep starts in handleRedPacketMessageStatus, which
 * loads the conversation's tips messages and passes them with the packets to markExhaustedPackets,
 * which calls updateRedPacketStatus to rewrite the JSON content, save it and post
 * ChatMessageFlags. Callers reach the one shared instance through newInstance.
 */
package app.redpacket

import ak.im.event.ChatMessageFlags
import ak.im.event.ReceivedMessage
import ak.im.event.ToastEvent
import ak.im.module.ChatMessage
import ak.im.module.Group
import ak.im.modules.redpacket.RedPacketMessageBody
import ak.im.R
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.UserManager
import ak.im.uitls.GsonUtil
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import ak.im.utils.UserNameUtils
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * The constructor is private, so code outside the class gets the manager only through newInstance
 * in the companion object.
 */
class RedPacketMessageManager private constructor() {

    /**
     * 更新红包，已过期的红包设置状态为已过期，已领取完毕红包设置状态为已领取完，并保存入数据库中
     * @param messageList 消息列表
     * @param tipsList  消息提示集合
     */
    private fun  markExhaustedPackets(messageList: List<ChatMessage>, tipsList: List<ChatMessage>){
        // Only "redpocket" messages whose body status is "canopen" are examined; every other
        // message is skipped without change.
        for (message in messageList) {
            if ("redpocket" != message.type) continue
            val tb = message.redPacketMessageBody
            if(tb == null || "canopen" != tb.status) continue
            // generateOneRedPacketMessage stores the timestamp as the decimal string of
            // DateUtils.getRightTime(). The expiry window below is 86,400,000 ms, one day: a
            // packet sent 25 hours ago is marked "expried" and its claim check is skipped.
            val m = message.timestamp.toLong()
            //If it has expired
            if (DateUtils.getRightTime() - m > 24 * 60 * 60 * 1000) {
                // The status is changed through the shared instance, so it is saved and broadcast
                // the same way as any other status change.
                RedPacketMessageManager.newInstance().updateRedPacketStatus(message,"expried")
                continue
            }
            //It may have been claimed
            val findItems = arrayListOf<ChatMessage>()
            // Each tip whose redPacketTipsBody.messageId equals this packet's uniqueId records one
            // claim, so the count of matches is the number of claims.
            for (m1 in tipsList){
                if (m1.redPacketTipsBody.messageId == message.uniqueId){
                    findItems.add(m1)
                }
            }
            // A null number falls back to Int.MAX_VALUE, so a packet without a count is never
            // marked fully claimed. For example, number 3 with three matching tips becomes
            // "aparted", but with two matching tips it stays "canopen".
            if (findItems.size >= tb.number ?: Int.MAX_VALUE) {
                RedPacketMessageManager.newInstance().updateRedPacketStatus(message,"aparted")
            }
        }
    }

    /**
     * 生成一个红包消息
     * @param with 对方昵称
     * @param messageContent 红包消息内容
     * @param sessionType 会话类型，单聊还是群聊
     * @return ChatMessage
     */
    fun generateOneRedPacketMessage(with:String,messageContent:String,sessionType:String):ChatMessage{
        // Builds an outgoing, already-read, never-burning encrypted message of type "redpocket".
        // Nothing here saves or sends it.
        val chatMessage = ChatMessage()
        //时间
        val time = DateUtils.getRightTime()
        chatMessage.readStatus = "read"
        chatMessage.dir = "send_message"
        chatMessage.from = UserManager.getInstance()
            .userMe.jid
        chatMessage.type = "redpocket"
        chatMessage.destroy = "never_burn"
        chatMessage.setmAttention("")
        chatMessage.content = messageContent
        chatMessage.time = DateUtils.getDate(time)
        // The same getRightTime value feeds both the formatted time and the timestamp string.
        // markExhaustedPackets later reads this string back for its one-day expiry check.
        chatMessage.setTimestamp("" + time)
        chatMessage.security = "encryption"
        chatMessage.encryptVer = 1L
        MessageManager.setSecurity(chatMessage, true)
        val chatType = sessionType
        chatMessage.chatType = chatType
        //设置消息接收者
        chatMessage.with = with
        //消息的附加信息，默认没有
        chatMessage.attachment = null
        //业务自己处理的id
        chatMessage.uniqueId = StringUtils.genMessageUniqueId()
        // The uniqueId set above is the value a tips body's messageId must equal for
        // markExhaustedPackets and updateRedPacketStatusByTipsAsync to link a claim to this
        // packet.
        return  chatMessage
    }


    /**
     * 生成一个红包提示消息
     * @param with 对方昵称
     * @param messageContent 红包提示消息内容
     * @param sessionType 会话类型，单聊还是群聊
     * @return ChatMessage
     */
    fun generateOneRedPacketTipsMessage(with:String,messageContent:String,sessionType:String): ChatMessage{
        // Builds the same message as generateOneRedPacketMessage except for the type
        // "tips_redpocket". handleRedPacketMessageStatus queries for this type when it counts
        // claims.
        val chatMessage = ChatMessage()
        //时间
        val time = DateUtils.getRightTime()
        chatMessage.readStatus = "read"
        chatMessage.dir = "send_message"
        chatMessage.from = UserManager.getInstance()
            .userMe.jid
        chatMessage.type = "tips_redpocket"
        chatMessage.destroy = "never_burn"
        chatMessage.setmAttention("")
        chatMessage.content = messageContent
        chatMessage.time = DateUtils.getDate(time)
        chatMessage.setTimestamp("" + time)
        chatMessage.security = "encryption"
        chatMessage.encryptVer = 1L
        MessageManager.setSecurity(chatMessage, true)
        val chatType = sessionType
        chatMessage.chatType = chatType
        //设置消息接收者
        chatMessage.with = with
        //消息的附加信息，默认没有
        chatMessage.attachment = null
        //业务自己处理的id
        chatMessage.uniqueId = StringUtils.genMessageUniqueId()
        return chatMessage
    }

    /**
     * 得到红包提示内容
     * @param chatMessage ChatMessage
     * @param mGroup Group?
     * @param context Context
     * @return String
     */
    fun getTipsContent(chatMessage: ChatMessage, mGroup: Group?, context: Context): String {
        // The tips body is parsed from the JSON content the first time it is needed and then kept
        // on the message, so later calls reuse it.
        if(chatMessage.redPacketTipsBody == null){
            Log.i("RedPacketMessageManger","redPacketTipsBody is null")
            val content = chatMessage.content
            chatMessage.redPacketTipsBody = parseTips(content)
        }
        // Creator and receiver are looked up by the usernames in the tips body. Either lookup may
        // give null, and the comparisons below use safe calls.
        val creatorUser = UserManager.getInstance().getUserInfoByName(chatMessage.redPacketTipsBody?.creater)
        val receiverUser = UserManager.getInstance().getUserInfoByName(chatMessage.redPacketTipsBody?.receiver)
        val selfUser = UserManager.getInstance().userMe
        // When a group is given, group member display names are used; otherwise user display names
        // are used.
        return if (mGroup != null) {
            //group chat
            val creatorGroupuser = mGroup.getMemberByName(creatorUser?.name)
            val receiverGroupuser = mGroup.getMemberByName(receiverUser?.name)
            // The checks run in order: the current user as creator, then as receiver, and
            // otherwise the third-person text naming both.
            when {
                selfUser?.name == creatorGroupuser?.name -> ResourceUtils.getString(context, R.string.ylt_some_opened_your_red_packet, UserNameUtils.getGroupUserDisplayNameWithoutOrgGroup(receiverGroupuser))
                selfUser?.name == receiverGroupuser?.name -> ResourceUtils.getString(context, R.string.ylt_you_open_red_packet_from, UserNameUtils.getGroupUserDisplayNameWithoutOrgGroup(creatorGroupuser))
                else -> ResourceUtils.getString(context, R.string.ylt_some_open_red_packet_from_some, UserNameUtils.getGroupUserDisplayNameWithoutOrgGroup(receiverGroupuser),
                        UserNameUtils.getGroupUserDisplayNameWithoutOrgGroup(creatorGroupuser))
            }.let {
                // When the current user both sent and opened the packet, the text chosen above is
                // replaced with ylt_open_red_packet_from_send. This test compares the looked-up
                // users, not the group members.
                if(selfUser?.name == creatorUser?.name && selfUser?.name == receiverUser?.name){
                    return@let ResourceUtils.getString(context, R.string.ylt_open_red_packet_from_send)
                }else{
                    return@let it
                }
            }
        }else{
            //single chat
            if(selfUser?.name == creatorUser?.name) {
                // Single chat uses the same order as the group branch but has no separate case for
                // opening one's own packet.
                ResourceUtils.getString(context, R.string.ylt_some_opened_your_red_packet, UserNameUtils.getUserDisplayNameWithoutOrgGroup(receiverUser))
            }else if(selfUser?.name == receiverUser?.name){
                ResourceUtils.getString(context, R.string.ylt_you_open_red_packet_from, UserNameUtils.getUserDisplayNameWithoutOrgGroup(creatorUser))
            }else{
                ResourceUtils.getString(context, R.string.ylt_some_open_red_packet_from_some, UserNameUtils.getUserDisplayNameWithoutOrgGroup(receiverUser),
                        UserNameUtils.getUserDisplayNameWithoutOrgGroup(creatorUser))
            }
        }
    }




    /**
     * Asynchronously updates the status of red packets that have expired or been fully claimed
     * @param messagesList List<ChatMessage>
     * @return List<ChatMessage>
     */
    fun handleRedPacketMessageStatus(messagesList: List<ChatMessage>): List<ChatMessage> {
        // The conversation partner is taken from the first message only. An empty list, or an
        // empty with, returns the input unchanged.
        val with = messagesList.firstOrNull()?.with
        if (with.isNullOrEmpty()) {
            Log.e("RedPacketMessageManger", "with is null")
            return messagesList
        }
        val type = "tips_redpocket"
        val findItems = arrayListOf<ChatMessage>()
        // 只处理红包的
        messagesList
                .filter { "redpocket" == it.type }
                .mapTo(findItems) { it }
        // If there is no "redpocket" message, there is nothing to check, so the tips query is
        // skipped.
        if (findItems.size < 1) {
            return messagesList
        }
        //get all red packet tips messages
        val tipsList = arrayListOf<ChatMessage>()
        // No scheduler is set here, so markExhaustedPackets runs on whatever thread
        // queryAllMessageListWithRx emits on. It receives the whole messagesList, not only the
        // filtered packets.
        MessageManager.getInstance()
                .queryAllMessageListWithRx(with,type)
                .subscribe {
                    tipsList.addAll(it)
                    markExhaustedPackets(messagesList, tipsList)
                }
        // The same list object is returned. Any status change is made in place on its messages by
        // updateRedPacketStatus.
        return messagesList
    }





    /**
     * 判断红包提示信息 应该显示为我发的红包还是他发的红包
     * <p>
     * 如果群聊 领取人或发送人是自己， 我领取了红包或者我的红包被领取显示 我的红包
     * 如果单聊 领取人是自己 我领取了红包显示我的红包
     * 如果单聊 领取人里是对方，他领了我的红包显示我的红包
     *
     * @param chatMessage:
     * @return boolean
     */
    fun isRedPacketTipsForMe(chatMessage: ChatMessage): Boolean {
        // Any message that is not "tips_redpocket" counts as belonging to the current user.
        if (!TextUtils.equals(chatMessage.type, "tips_redpocket")) {
            return true
        }
        val myUsername = UserManager.getInstance().userMe.name
        if(chatMessage.redPacketMessageBody == null){
            val content = chatMessage.content
            chatMessage.redPacketTipsBody = parseTips(content)
        }
        val redPacketTipsBody = chatMessage.redPacketTipsBody
        // True when the tips creator is the current user, or when the receiver in
        // redPacketTipsBody matches the current user.
        return (TextUtils.equals(redPacketTipsBody?.creater, myUsername)
                || TextUtils.equals(redPacketTipsBody?.receiver,myUsername))
    }

    /**
     * 解析发送成功消息
     * @param messageContent String
     * @return RedPacketTipsBody
     */
    fun parseTips(messageContent:String):RedPacketTipsBody{
        // The JSON content is mapped by GsonUtil.akGson(); malformed JSON makes Gson throw a
        // JsonSyntaxException.
        return GsonUtil.akGson().fromJson(messageContent, RedPacketTipsBody::class.java)
    }

    /**
     * 准备发送一个红包消息，消息构建好后，通过 EVENT BUS，SEND 发送红包事件，来处理发送红包后一些列逻辑
     * @param redPacketMessageBody RedPacketMessageBody
     * @param with String
     * @param sessionType String
     */
    fun prepareSendRedPacketMessage(redPacketMessageBody: RedPacketMessageBody,with:String,sessionType:String) {
        // The body is serialized with a plain Gson instance. That JSON becomes the message
        // content, which updateRedPacketStatus later rewrites when the status changes.
        val pinMessage = Gson().toJson(redPacketMessageBody, RedPacketMessageBody::class.java)
        val chatMessage = generateOneRedPacketMessage(with,pinMessage,sessionType)
        //all ready send the red pocket message
        EventBusUtils.sendEvent(SendRedPacketEvent(chatMessage))
    }

    /**
     * 发送一个红包提示消息
     * @param redPacketTipsBody RedPacketTipsBody
     * @param with String
     * @param sessionType String
     */
    fun sendRedPacketTipsMessage(redPacketTipsBody: RedPacketTipsBody,with:String,sessionType:String) {
        // The tips body JSON becomes the content. Unlike a packet, the tip is saved here before
        // any event is posted.
        val pinMessage = Gson().toJson(redPacketTipsBody, RedPacketTipsBody::class.java)
        val tipsChatMessage = generateOneRedPacketTipsMessage(with,pinMessage,sessionType)
        val ret = MessageManager.getInstance().saveIMMessage(tipsChatMessage)
        // A result of -1 marks a failed save. This branch only decides which toast or log line to
        // emit.
        if (ret == -1L) {
            val rootDirectory = FileUtil.getSDCardRootDirectory()
            var file: File? = null
            try {
                // rootDirectory!! throws when the value is null, and the catch leaves file as
                // null; that null case is then reported by the check below.
                file = File(rootDirectory!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (rootDirectory == null) {
                EventBusUtils.sendEvent(ToastEvent.newToastEvent(R.string.sdcard_not_mount))
            } else {
                // The free-space threshold is 1024 * 1024 bytes, 1 MiB. With at least that much
                // space the failure is only logged; below it, the user is told the card is full.
                if (file != null &&
                        file.usableSpace >= 1024 * 1024) {
                    Log.i("RedPacketMessageManger", "encounter unkown exception when saving message")
                } else {
                    EventBusUtils.sendEvent(ToastEvent
                            .newToastEvent(R.string.sdcard_full_your_msg_can_not_display))
                }
            }
        }
        // The id is the save result as text whatever the outcome above, and both events are posted
        // in every case.
        tipsChatMessage.id = ret.toString()
        EventBusUtils.sendEvent(MessageEvent(tipsChatMessage))
        EventBusUtils.sendEvent(ReceivedMessage(tipsChatMessage))
    }


    /**
     * 根据传入的状态设置红包的状态，保存到DB，并发送 EventBus 通知 UI 更新
     * @param chatMessage ChatMessage
     * @param status String
     */
    fun updateRedPacketStatus(chatMessage: ChatMessage, status: String) {
        // The body is changed in place and serialized again into content, so the stored JSON and
        // the in-memory body agree before the asynchronous save.
        val redPacketMessageBody = chatMessage.redPacketMessageBody
        redPacketMessageBody.status = status
        chatMessage.content = GsonUtil.akGson().toJson(chatMessage.redPacketMessageBody)
        MessageManager.getInstance().updateIMMessageAsync(chatMessage)
        EventBusUtils.sendEvent(ChatMessageFlags(chatMessage, false))
    }

    /**
     * Given a tip, finds the packet it refers to among the conversation's "redpocket" messages and
     * reruns the status check on that packet alone.
     */
    fun updateRedPacketStatusByTipsAsync(chatMessage:ChatMessage){
        if("tips_redpocket" != chatMessage.type) return
        //直接找红包类型
        MessageManager.getInstance()
            .queryAllMessageListWithRx(chatMessage.with,"redpocket")
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe { list ->
                val findItems = arrayListOf<ChatMessage>()
                // Matching is by uniqueId against the tip's messageId, and only the first match is
                // used.
                for (m1 in list){
                    if (m1.uniqueId == chatMessage.redPacketTipsBody.messageId){
                        findItems.add(m1)
                    }
                }
                val message = findItems.firstOrNull()
                if (message != null) {
                    // The single packet goes through the same path: the tips are queried for its
                    // with, and the claim count is compared with its number.
                    handleRedPacketMessageStatus(mutableListOf(message))
                }
            }
    }

    /**
     * The instance getter creates the manager on its first read and returns that same object
     * afterwards, so the !! in newInstance finds a value.
     */
    companion object {
        private var instance: RedPacketMessageManager? = null
            get() {
                if (field == null) {
                    field = RedPacketMessageManager()
                }
                return field
            }

        @JvmStatic
        fun newInstance(): RedPacketMessageManager {
            return instance!!
        }
    }
}
