/*
 * Open class with no fields, so subclasses can add their own data.
 */
package ak.im.event

open class FeedbackLogUploadFailedEvent
