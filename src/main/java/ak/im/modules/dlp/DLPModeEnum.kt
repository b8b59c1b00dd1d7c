package ak.im.modules.dlp

/**
 * Whether the DLP screens show the rules of a received file (VIEW_MODE) or set those of a file
 * about to be sent (CONFIG_MODE).
 */
enum class DLPModeEnum {
    VIEW_MODE,
    CONFIG_MODE
}
