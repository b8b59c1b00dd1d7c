/*
 * Carries one SystemFraudTipData, data, fixed when the event is built.
 */
package ak.im.event

import ak.im.module.SystemFraudTipData

class FraudTipEvent(val data: SystemFraudTipData)
