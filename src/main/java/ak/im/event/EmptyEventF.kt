package ak.im.event

/**
 * Has no fields and is final, unlike FeedbackLogUploadFailedEvent and UnstableChatEndedEvent, which are open.
 */
class EmptyEventF
