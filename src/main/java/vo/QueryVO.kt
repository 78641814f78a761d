/*
 * Serializable value object holding one optional timeout, null unless set.
 */
package vo

import java.io.Serializable

data class QueryVO(
    var timeoutSec: Long? = null
) : Serializable
