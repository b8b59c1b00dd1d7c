package ak.im.module

import ak.im.net.BaseResult

/**
 * Answer of the server to the notice that the app's log was uploaded.
 */
class NotifyLogUploadResultBean : BaseResult()
