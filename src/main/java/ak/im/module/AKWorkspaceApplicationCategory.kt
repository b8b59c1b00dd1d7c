package ak.im.module

/**
 * A titled group of workspace apps; a folded group shows only its first row(s).
 */
class AKWorkspaceApplicationCategory {
    var name: String = ""
    var apps: MutableList<AKExternalApp> = mutableListOf()
    var isFoldUp: Boolean = true

    /**
     * How many apps a row of this group shows.
     */
    fun getDefaultColumn(): Int = 4
}
