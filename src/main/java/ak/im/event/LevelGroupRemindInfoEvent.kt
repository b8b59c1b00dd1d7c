/*
 * A data class holding one Group; equals and hashCode follow that group.
 */
package ak.im.event

import ak.im.module.Group

data class LevelGroupRemindInfoEvent(val g: Group)
