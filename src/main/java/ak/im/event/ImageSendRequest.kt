/*
 * Bundles a ChatMessage with image flags and a mutable IntArray wh; isResend defaults to false.
 */
package ak.im.event

import ak.im.module.ChatMessage

class ImageSendRequest(val msg: ChatMessage, val isRef: Boolean, val doNotScale: Boolean, var wh: IntArray, val isResend: Boolean = false)
