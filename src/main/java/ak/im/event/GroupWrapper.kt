/*
 * A plain wrapper around a Group; instances compare by identity, not by the group's contents.
 */
package ak.im.event

import ak.im.module.Group

class GroupWrapper(val g: Group)
