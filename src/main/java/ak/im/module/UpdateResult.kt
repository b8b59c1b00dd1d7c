/*
 * Carries the update rule in data, null when the answer omits it.
 */
package ak.im.module

import ak.im.net.BaseResult
import com.google.gson.annotations.SerializedName

/**
 * Answer of app/client_upgrade/get_rule.
 */
class UpdateResult : BaseResult() {
    @SerializedName("data")
    var data: UpdateBean? = null
}
