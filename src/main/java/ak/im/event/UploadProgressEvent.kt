package ak.im.event

/**
 * Percent of the log upload done.
 */
class UploadProgressEvent(val precent: Int)
