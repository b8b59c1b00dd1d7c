package ak.im.module

import java.io.File

/**
 * A file or folder inside a received folder (or unpacked archive) as the folder preview lists it:
 * whether it is a folder, its file type (FileUtil.getFileType), size, last change time, the
 * sender of the message it came with and its path; pinyin is its name's sort key and isSelect
 * its choice on the screen.
 */
class FolderPreviewItem(
    val isFolder: Boolean,
    val type: String,
    val size: Long,
    val timestamp: Long,
    val from: String,
    val filePath: String
) {
    var pinyin: String = ""
    var isSelect = false

    val fileName: String get() = File(filePath).name
}
