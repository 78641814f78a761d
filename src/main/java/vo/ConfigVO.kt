/*
 * Groups the itsm and ems connections, the query settings, a set of service names and an
 * insertion-ordered map of service mappings, all nullable.
 */
package vo

import java.io.Serializable

data class ConfigVO (
    var itsm: ConnectionVO? = null,
    var ems: ConnectionVO? = null,
    var query: QueryVO? = null,
    var services: Set<String>? = null,
    var data: LinkedHashMap<String, ServiceMappingVO>? = null
): Serializable
