package ak.im.modules.dlp

import android.view.View
import kotlin.jvm.functions.Function0

/**
 * What a sender sees of the DLP dialog shown before files go out: it sends on "confirm" with the
 * chosen limits, or directly without them, and is closed by the sender once the files are sent.
 */
interface DLPSendDialogView {
    fun setConfirmSendListener(confirmToSend: Function0<Unit>)

    fun setSendDirectlyListener(sendDirectlyListener: View.OnClickListener)

    fun dismiss()
}
