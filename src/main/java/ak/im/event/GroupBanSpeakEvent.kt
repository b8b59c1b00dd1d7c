/*
 * A data class around one Group, so equals and hashCode compare that group.
 */
package ak.im.event

import ak.im.module.Group

data class GroupBanSpeakEvent(val g: Group)
