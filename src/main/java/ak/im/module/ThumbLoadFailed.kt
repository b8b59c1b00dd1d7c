package ak.im.module

/**
 * A thumbnail that could not be shown because its row was not laid out, kept to be loaded again
 * with the same arguments (the message, whether it is the quoted image, no scaling, width/height).
 */
class ThumbLoadFailed(val msg: ChatMessage, val isRef: Boolean, val doNotScale: Boolean, val wh: IntArray?)
