package ak.im.event

import ak.im.module.EnterpriseInfo

/**
 * The chosen enterprise changed; enterprise is null when none is chosen.
 */
class EnterpriseChangedEvent(val enterprise: EnterpriseInfo?)
