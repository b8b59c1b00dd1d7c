package ak.im.modules.redpacket

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The content of a "redpocket" chat message, as the wallet server returns it for a sent packet
 * and as it travels (JSON) in the message: the packet's wallet id, theme and title, "ave" or
 * random split with its number of shares, the one receiver of a single-chat packet, and its
 * status ("canopen", "aparted" when all shares are taken, "expried" after 24 hours).
 */
@Parcelize
class RedPacketMessageBody(
    var walletid: String? = null,
    var themeid: String? = null,
    var title: String? = null,
    var groupRedpocketType: String? = null,
    var number: Int? = null,
    var reciver: String? = null,
    var status: String? = null
) : Parcelable
