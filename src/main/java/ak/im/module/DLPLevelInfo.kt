package ak.im.module

/**
 * A data-leak-protection level offered for files: the name shown and the level's name
 * ("TOP_SECRET", "SECRET", "CONFIDENTIAL", "NO_CONFIDENTIAL").
 */
class DLPLevelInfo(val showName: String, val levelName: String)
