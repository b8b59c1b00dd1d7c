/*
 * Holds one Group in the read-only property g, set at construction.
 */
package ak.im.event

import ak.im.module.Group

class GroupHolder(val g: Group)
