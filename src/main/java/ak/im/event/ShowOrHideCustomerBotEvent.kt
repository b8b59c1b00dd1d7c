/*
 * Has no fields, so creating one conveys nothing beyond its type.
 */
package ak.im.event

class ShowOrHideCustomerBotEvent
