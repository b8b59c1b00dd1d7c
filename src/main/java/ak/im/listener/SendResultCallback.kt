package ak.im.listener

/**
 * The result of a CreateGroupTask that forwards shared content into the new group
 * (CreateGroupTask.setListener); the same callbacks as GroupCreateCallback.
 */
interface SendResultCallback : GroupCreateCallback
