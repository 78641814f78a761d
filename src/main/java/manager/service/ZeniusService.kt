package manager.service

import java.util.LinkedHashSet

import org.slf4j.LoggerFactory

import provider.DBConnection

import vo.ServiceMappingVO

/**
 * Holds no state of its own; the companion DBConnection is shared by every subclass, so all
 * services use one instance.
 */
abstract class ZeniusService {
    companion object {
        val dbConnection = DBConnection()
    }

    private val logger = LoggerFactory.getLogger(javaClass)

    // Builds a select over the mapping id and every distinct mapped column of the table
    fun getQuery(serviceMappingVO: ServiceMappingVO): String {

        // LinkedHashSet drops a column named in both ci and mapping while keeping first-seen
        // order, e.g. ci {a:x}, mapping {b:x, c:y} gives "id, x, y".
        val setItem = LinkedHashSet<String>()
        serviceMappingVO.ci?.entries?.forEach { setItem.add(it.value) }
        serviceMappingVO.mapping?.entries?.forEach { setItem.add(it.value) }

        // The mapping id always comes first, so result column 1 is the id.
        var str = serviceMappingVO.mappingId
        setItem.forEach { str += ", $it" }

        val query = "select $str from ${serviceMappingVO.table}"
        logger.debug(query)
        return query
    }
}
