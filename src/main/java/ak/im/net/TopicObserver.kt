package ak.im.net

import ak.im.module.AKTopic

/**
 * Hands each new topic list to the given block; disposed by its holder when the view goes away.
 */
class TopicObserver(private val onTopics: (ArrayList<AKTopic>) -> Unit) : ApiObserver<ArrayList<AKTopic>>() {
    override fun onNext(t: ArrayList<AKTopic>) {
        onTopics(t)
    }
}
