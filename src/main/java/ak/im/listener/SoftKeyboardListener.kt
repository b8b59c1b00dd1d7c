package ak.im.listener

/** Told when the soft keyboard of the screen opens or closes. */
interface SoftKeyboardListener {
    fun softKeyboardOpen()
    fun softKeyboardClose()
}
