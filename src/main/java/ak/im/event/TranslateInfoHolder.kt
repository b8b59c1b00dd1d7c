/*
 * Holds one Akeychat.TranslateInfoResponse in the read-only property res.
 */
package ak.im.event

import com.asim.protobuf.Akeychat

class TranslateInfoHolder(  val res: Akeychat.TranslateInfoResponse)
