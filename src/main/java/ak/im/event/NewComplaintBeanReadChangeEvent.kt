package ak.im.event

/**
 * The complaints whose ids are in id have been read.
 */
class NewComplaintBeanReadChangeEvent(val id: String)
