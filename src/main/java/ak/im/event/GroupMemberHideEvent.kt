/*
 * Data class holding a Group g, so two events are equal when their groups are equal.
 */
package ak.im.event

import ak.im.module.Group

data class GroupMemberHideEvent(val g: Group)
