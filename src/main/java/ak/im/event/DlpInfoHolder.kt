/*
 * Wraps a DLPInfo instance in a read-only property; no behaviour beyond holding it.
 */
package ak.im.event

import ak.im.modules.dlp.DLPInfo

class DlpInfoHolder(val dlpInfo: DLPInfo)
