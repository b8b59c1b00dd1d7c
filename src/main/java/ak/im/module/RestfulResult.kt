package ak.im.module

import ak.im.net.BaseResult

/**
 * The plain answer of the app server's REST calls (feedback, account applications): return_code
 * and description only.
 */
class RestfulResult : BaseResult()
