package ak.im.module

import ak.im.net.BaseResult

/**
 * An answer of the app server that carries nothing but its result (return_code, description).
 */
class BaseReturn : BaseResult()
