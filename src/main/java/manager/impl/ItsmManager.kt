/*
 * Reads CMDB type and attribute rows from the ITSM database and builds one ItsmVO per configured
 * service. It first gathers the type aliases named in config and fetches the matching type rows,
 * then fetches attributes for those rows' class ids. Each service gets the type row matching its
 * alias and every attribute row sharing that type's class id.
 */
package manager.impl

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import manager.ZeniusManager
import org.slf4j.LoggerFactory
import provider.SqlExecutor
import vo.CmdbAttributeVO
import vo.CmdbTypeVO
import vo.ConfigVO
import vo.ItsmVO

class ItsmManager(config: ConfigVO) {
    private val logger = LoggerFactory.getLogger(this::class.java)
    private val mapper = ObjectMapper().registerModules(KotlinModule(), JavaTimeModule())

    private var sqlExecutor = SqlExecutor(config)
    private val connectionVO = config.itsm!!
    private val configData = config.data!!
    private val configServices = config.services!!

    fun getITSMData(): List<ItsmVO> {
        logger.debug("Get ITSM information")

        val cmdbTypeAlias = getCMDBTypeAlias()

        // get cmdb type list
        val typeList = sqlExecutor.executeQuery(connectionVO,
            ZeniusManager.zeniusQuery.getITSMCMDBTypeList(cmdbTypeAlias)
        )
        // get cmdb type ids
        val typeIdSet = mutableSetOf<String>()
        // A null or non-String class_id makes this cast throw; the set drops duplicate ids before
        // the attribute query.
        typeList.forEach { typeVO ->
            typeIdSet.add(typeVO["class_id"] as String)
        }
        // get cmdb attribute list
        val attributeList = sqlExecutor.executeQuery(connectionVO,
            ZeniusManager.zeniusQuery.getITSMCMDBAttributeList(typeIdSet)
        )

        val result = mutableListOf<ItsmVO>()
        // Lets rows carry columns with no matching property in CmdbTypeVO or CmdbAttributeVO
        // without failing the conversion.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

        configServices.forEach { service ->
            val itsmCMDBType = ItsmVO(service)
            // set cmdb type
            typeList.forEach { typeVO ->
                if (typeVO["type_alias"] == configData[service]?.cmdbTypeAlias) {
                    itsmCMDBType.cmdbType = mapper.convertValue(typeVO, CmdbTypeVO::class.java)
                }
            }
            // set cmdb attributes
            attributeList.forEach { attributeVO ->
                if (itsmCMDBType.cmdbType?.classId == attributeVO["class_id"]) {
                    itsmCMDBType.attributes.add(mapper.convertValue(attributeVO, CmdbAttributeVO::class.java))
                }
            }

            result.add(itsmCMDBType)
        }

        return result.toList()
    }

    private fun getCMDBTypeAlias(): Set<String> {
        val result = mutableSetOf<String>()
        configServices.forEach { service ->
            configData[service]?.cmdbTypeAlias?.let { result.add(it) }
        }

        return result.toSet()
    }

}
