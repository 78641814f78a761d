/*
 * Serializable record of table and ids plus two nullable insertion-ordered string maps; only
 * mapping can be reassigned.
 */
package vo

import java.io.Serializable

data class ServiceMappingVO(
    val table: String,
    val mappingId: String,
    val cmdbTypeAlias: String,
    val ci: LinkedHashMap<String, String>?,
    var mapping: LinkedHashMap<String, String>?
): Serializable
