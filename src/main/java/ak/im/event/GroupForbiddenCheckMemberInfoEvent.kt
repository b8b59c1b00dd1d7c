/*
 * A data class holding one Group; its equality, hashCode and toString all derive from g.
 */
package ak.im.event

import ak.im.module.Group

data class GroupForbiddenCheckMemberInfoEvent(val g: Group)
