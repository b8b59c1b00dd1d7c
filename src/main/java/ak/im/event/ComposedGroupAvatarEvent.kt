/*
 * Data class holding a Group in g, with group as a second name for the same object.
 */
package ak.im.event

import ak.im.module.Group

data class ComposedGroupAvatarEvent(val g: Group) {
    /**
     * Has no backing field and returns g on every read, so group and g always match.
     */
    val group: Group
        get() = g
}
