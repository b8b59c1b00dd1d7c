package ak.im.module

/**
 * A label of the user's label list as its row carries it: the text and its place in the list.
 */
class LabelInfoBean(val content: String?, val index: Int)
