/*
 * Builds SQL select statements from service mappings, and gives every subclass one shared
 * DBConnection through the companion object.
 */
package manager.service

import java.util.LinkedHashSet

import org.slf4j.LoggerFactory

import provider.DBConnection

import vo.ServiceMappingVO

abstract class ZeniusService {
    companion object {
        val dbConnection = DBConnection()
    }

    private val logger = LoggerFactory.getLogger(javaClass)

    // Builds a select over the mapping id and every distinct mapped column of the table
    fun getQuery(serviceMappingVO: ServiceMappingVO): String {

        // The LinkedHashSet keeps first-seen order and drops duplicates, so ci {a: x} with mapping
        // {b: x, c: y} yields columns x, y.
        val columns = LinkedHashSet<String>()
        serviceMappingVO.ci?.entries?.forEach { columns.add(it.value) }
        serviceMappingVO.mapping?.entries?.forEach { columns.add(it.value) }

        // The mapping id always leads, giving e.g. "select id, x, y from t"; a null ci or mapping
        // adds nothing.
        var selectList = serviceMappingVO.mappingId
        columns.forEach { selectList += ", $it" }

        val query = "select $selectList from ${serviceMappingVO.table}"
        logger.debug(query)
        return query
    }
}
