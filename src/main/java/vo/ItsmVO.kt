/*
 * Pairs a service name with its CMDB type, which is null until set, and a mutable attribute list
 * that starts empty.
 */
package vo

import java.io.Serializable

data class ItsmVO(
    val service: String,
    var cmdbType: CmdbTypeVO? = null,
    var attributes: MutableList<CmdbAttributeVO> = mutableListOf()
): Serializable
