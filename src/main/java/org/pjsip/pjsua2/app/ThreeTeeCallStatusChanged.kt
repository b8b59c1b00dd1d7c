package org.pjsip.pjsua2.app

/**
 * The members of the video call in room roomId changed (joined, left, audio or video switched).
 */
class ThreeTeeCallStatusChanged(val roomId: String)
