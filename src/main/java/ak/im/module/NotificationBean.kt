package ak.im.module

import com.google.gson.annotations.SerializedName

/**
 * A friend, group or complaint notification, as the notification message's JSON body carries it.
 * requester, receiver and operator are user names; the *Jid fields name users of other boxes.
 */
class NotificationBean {
    @SerializedName("id")
    var id: String = ""
    @SerializedName("notification_type")
    var notificationType: String = ""
    @SerializedName("content_type")
    var content_type: String = ""
    @SerializedName("content")
    var content: String = ""
    @SerializedName("reason")
    var reason: String? = null
    @SerializedName("requester")
    var requester: String = ""
    @SerializedName("requester_jid")
    var requesterJid: String? = null
    @SerializedName("requester_nickname")
    var requesterNickName: String = ""
    @SerializedName("receiver")
    var receiver: String = ""
    @SerializedName("receiver_jid")
    var receiverJid: String? = null
    @SerializedName("operator")
    var operator: String = ""
    @SerializedName("remote_user")
    var remoteUser: RemoteUser? = null
    @SerializedName("mucroom")
    var mucroom: String = ""
    @SerializedName("mucroom_nickname")
    var groupNickName: String = ""
    @SerializedName("mucroom_avatar")
    var groupAvatarUrl: String = ""
    @SerializedName("exit_type")
    var exitGroupType: String = ""
    @SerializedName("target_type")
    var target_type: String = ""
    @SerializedName("target_username")
    var target_username: String = ""
    @SerializedName("target_mucroom")
    var target_mucroom: String = ""
    @SerializedName("new_complain_type")
    var new_complain_type: String = ""
    @SerializedName("added_complain_count")
    var added_complain_count: String? = null
    @SerializedName("canceled_count")
    var canceled_count: String = ""
    @SerializedName("detail_id")
    var detail_id: String = ""
    @SerializedName("first_phone")
    var first_phone: String? = null

    /**
     * Whether this notification should alert the user; worked out locally, never sent.
     */
    @Transient
    var needNoticeUser: Boolean = true
}
