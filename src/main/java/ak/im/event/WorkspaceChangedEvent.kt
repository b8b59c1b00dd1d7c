package ak.im.event

/**
 * A class with no members; only its type carries meaning.
 */
class WorkspaceChangedEvent
