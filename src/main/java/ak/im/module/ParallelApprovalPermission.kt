package ak.im.module

import ak.im.net.BaseResult

/**
 * Answer of app/getworkflowpermission: return code 0 when the user may sign and seal the
 * parallel-approval workflow now, else the reason in description.
 */
class ParallelApprovalPermission : BaseResult()
