package ak.im.module

import ak.im.modules.dlp.DLPInfo

/**
 * The protection being set for the files about to be sent: the first file's path and its DLP
 * settings (level, devices, areas, allowed users).
 */
class CurrentDLPExtraInfo(val filePath: String, val dlpInfo: DLPInfo)
