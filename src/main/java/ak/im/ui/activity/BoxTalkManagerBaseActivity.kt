package ak.im.ui.activity

/**
 * Base of the box administrator's screens (the box, its member list, a member's detail, adding and
 * cancelling members).
 */
open class BoxTalkManagerBaseActivity : SlideBaseActivity()
