/*
 * Has no fields, so its type is the only information it carries.
 */
package ak.im.event

class CallNormalFinishEvent
