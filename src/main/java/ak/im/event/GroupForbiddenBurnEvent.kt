/*
 * A data class over a Group, where group is a getter that returns g unchanged.
 */
package ak.im.event

import ak.im.module.Group

data class GroupForbiddenBurnEvent(val g: Group) {
    val group: Group
        get() = g
}
