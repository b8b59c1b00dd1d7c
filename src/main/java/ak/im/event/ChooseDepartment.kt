/*
 * Data class around one OrganizationBean, so equality and hashCode depend on that bean's equals.
 */
package ak.im.event

import ak.im.module.OrganizationBean

data class ChooseDepartment(val org: OrganizationBean)
