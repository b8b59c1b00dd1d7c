package ak.im.listener

import ak.im.blue.intface.AudioSendTarget
import ak.im.ui.view.RecordAudioView

/**
 * What a screen with the hold-to-talk button hands to IRecordAudioViewPresenterImpl: the record
 * view it drives, where a finished recording is sent, and the cancel bound of the slide gesture.
 */
interface ActivityCallback {
    val recordAudioView: RecordAudioView
    val audioSend: AudioSendTarget
    val cancelBound: Int
}
