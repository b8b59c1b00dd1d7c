/*
 * One-method callback that receives a possibly null IBaseActivity.
 */
package org.pjsip.pjsua2.app

import ak.im.ui.activity.IBaseActivity

interface ThreeTeeInitSuccess {
    fun doSomething(activity: IBaseActivity?)
}
