package manager

import constants.Constants
import java.sql.Connection
import java.util.Locale
import manager.impl.EmsManager
import manager.impl.ItsmManager
import manager.service.ZeniusService
import org.slf4j.LoggerFactory
import provider.SqlExecutor
import provider.UtilProvider
import provider.sql.ZeniusQuery
import vo.CmdbCIDataVO
import vo.CmdbCIVO
import vo.ConfigVO
import vo.ConnectionVO
import vo.EmsVO
import vo.ItsmVO
import vo.ServiceCIVO

/**
 * Copies EMS rows into the CMDB tables for each service listed in the config. It uses ITSM data
 * for the CI type and attribute list, and the config's mapping to turn each EMS row into a CI plus
 * its attribute values. All services are written over one connection and committed together.
 */
class ZeniusManager(private val config: ConfigVO) {

    companion object {
        val factory = ZeniusManagerFactory()
        /**
         * The companion holds one query builder shared by every instance; it only produces SQL
         * text, and sqlExecutor runs it.
         */
        val zeniusQuery = ZeniusQuery()
    }

    private val logger = LoggerFactory.getLogger(ZeniusManager::class.java)
    /**
     * Runs read queries by ConnectionVO and batch writes on a supplied Connection; all database
     * access in this class goes through it.
     */
    private var sqlExecutor = SqlExecutor(config)
    /**
     * Assigned only inside emsExecute, so reading either manager before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itsmManager: ItsmManager
    private lateinit var emsManager: EmsManager

    /**
     * Fetches ITSM and EMS data before any CMDB write, so a failure while fetching leaves the CMDB
     * untouched.
     */
    fun emsExecute() {
        itsmManager = ItsmManager(config)
        emsManager = EmsManager(config)

        val itsmVOList = itsmManager.getITSMData()
        val emsVOList = emsManager.getEMSData()

        this.setCMDBData(itsmVOList, emsVOList)
    }

    private fun setCMDBData(itsmVOList: List<ItsmVO>, emsVOList: List<EmsVO>) {
        // config.itsm must be set or the !! throws; if no connection is returned, the method ends
        // without writing anything.
        val conn = ZeniusService.dbConnection.getConnection(config.itsm!!)
        if (conn != null) {
            // Auto-commit is turned off so the writes for every service in the loop form one
            // transaction, committed once after the loop.
            conn.autoCommit = false
            try {
                config.services?.forEach { service ->
                    val itsmVO = itsmVOList.first { it.service.equals(service) }
                    val emsVO = emsVOList.first { it.service.equals(service) }
                    // Each service must have a mappingId in config.data, or the !! throws.
                    val configMappingId = config.data?.get(service)?.mappingId!!
                    val mappingKeyValues = mutableSetOf<String>()

                    emsVO.data.forEach {
                        // Builds the key stored in mapping_id; for service "db" and an EMS row
                        // whose mapping column holds 42 the key is "db_42", and a missing column
                        // gives "db_null".
                        mappingKeyValues.add("${service}_${it[configMappingId]}")
                    }
                    // Existing CIs are looked up in one query for all of the service's keys,
                    // rather than one query per row.
                    val existsCmdbCIList = getExistsCmdbCIList(config.itsm!!, mappingKeyValues)
                    val existsCmdbCIDataList = mutableListOf<CmdbCIDataVO>()
                    // When no CI exists yet, the data query is skipped and the list stays empty.
                    if (existsCmdbCIList.isNotEmpty()) {
                        existsCmdbCIDataList.addAll(
                            getExistsCmdbCIDataList(
                                config.itsm!!,
                                existsCmdbCIList
                            )
                        )
                    }

                    // Despite its name, this holds the next unused CI number, not the last one
                    // used; it is advanced only when a new CI takes it.
                    var lastCINo = getLastCiNo(config.itsm!!, service)
                    val ciCreateList = mutableListOf<CmdbCIVO>()
                    val ciUpdateList = mutableListOf<CmdbCIVO>()
                    val ciDataCreateList = mutableListOf<CmdbCIDataVO>()
                    val ciDataUpdateList = mutableListOf<CmdbCIDataVO>()

                    emsVO.data.forEach {
                        var isExistsCI = false
                        var ciId = ""
                        var ciNo = ""

                        // Scans every existing CI; if two share the key, the later one wins.
                        existsCmdbCIList.forEach { ci ->
                            if (ci.mappingId.equals("${service}_${it[configMappingId]}")) {
                                ciId = ci.ciId
                                ciNo = ci.ciNo ?: ""
                            }
                        }

                        // CI 신규 여부
                        if (ciId.isEmpty()) {
                            //신규 CI
                            ciId = UtilProvider().getUUID()
                            // The new CI takes the current free number, then the counter moves on;
                            // with prefix "P_DB_" and a length of 4, "P_DB_0007" is used and
                            // "P_DB_0008" becomes the next free number.
                            ciNo = lastCINo

                            lastCINo = newCiNo(ciNo, service)

                        } else {
                            //기존 CI
                            isExistsCI = true
                        }

                        val serviceCI = setCI(service, it)
                        // The status is fixed to "use", and a missing cmdbType becomes the text
                        // "null" via toString; automatic is left at its default.
                        val cmdbCIVO = CmdbCIVO(
                            ciId,
                            ciNo,
                            serviceCI.name,
                            serviceCI.desc,
                            "use",
                            itsmVO.cmdbType?.typeId.toString(),
                            mappingId = "${service}_${it[configMappingId]}"
                        )

                        // Converts the EMS row into config mapping keys, so setCIData can match
                        // them against ITSM attribute mapping ids.
                        val mappingKeyToEmsValueMap = setConfigMappingKeyToEmsValue(service, it)

                        // An existing CI is queued only when its row or attribute values differ
                        // from what is stored; unchanged CIs are not written.
                        if (isExistsCI) {
                            val cmdbCIDataVOList = setCIData(itsmVO, mappingKeyToEmsValueMap, ciId)

                            if (isModifyCheck(
                                    existsCmdbCIList,
                                    existsCmdbCIDataList,
                                    cmdbCIVO,
                                    cmdbCIDataVOList
                                )
                            ) {
                                ciUpdateList.add(cmdbCIVO)
                                ciDataUpdateList.addAll(cmdbCIDataVOList)
                            }

                        } else if (!isExistsCI) {
                            // A new CI and all of its attribute rows are queued for insert
                            // together.
                            ciCreateList.add(cmdbCIVO)
                            val cmdbCIDataVOList = setCIData(itsmVO, mappingKeyToEmsValueMap, ciId)
                            ciDataCreateList.addAll(cmdbCIDataVOList)
                        }
                    }

                    print(service, ciCreateList, ciUpdateList, ciDataCreateList, ciDataUpdateList)

                    // Writes this service's changes on the shared connection; nothing is committed
                    // until every service has been processed.
                    saveToCmdb(conn, ciCreateList, ciUpdateList, ciDataCreateList, ciDataUpdateList)
                }
                // A single commit covers all services, so either every service is saved or, on any
                // exception, none is.
                conn.commit()
                conn.close()

            } catch (e: Exception) {
                // Rolls back every service written so far, closes the connection and rethrows, so
                // the caller sees the original error.
                conn.rollback()
                conn.close()
                throw e
            }
        }
    }

    /**
     * The CI row is checked first; the attribute comparison runs only when the CI row itself is
     * unchanged.
     */
    private fun isModifyCheck(
        existsCmdbCIList: List<CmdbCIVO>,
        existsCmdbCIDataList: List<CmdbCIDataVO>,
        cmdbCIVO: CmdbCIVO,
        cmdbCIDataVOList: List<CmdbCIDataVO>
    ): Boolean {
        var isModify = getModifyByCMDBCI(existsCmdbCIList, cmdbCIVO)

        if (!isModify) {
            isModify = getModifyByCMDBCIData(existsCmdbCIDataList, cmdbCIVO, cmdbCIDataVOList)
        }

        return isModify
    }

    /**
     * Reports a change when no existing CI is equal to the new one under CmdbCIVO's equals, so any
     * differing field counts as a change.
     */
    private fun getModifyByCMDBCI(existsCmdbCIList: List<CmdbCIVO>, cmdbCIVO: CmdbCIVO): Boolean {
        var isModify = false

        val existCmdbCI = existsCmdbCIList.firstOrNull { it == cmdbCIVO }
        if (existCmdbCI == null) {
            isModify = true
        }
        return isModify
    }

    /**
     * Compares only the stored attributes of this CI: a change is flagged when a stored attribute
     * is missing from the new list or its value differs.
     */
    private fun getModifyByCMDBCIData(
        existsCmdbCIDataList: List<CmdbCIDataVO>,
        cmdbCIVO: CmdbCIVO,
        cmdbCIDataVOList: List<CmdbCIDataVO>
    ): Boolean {
        var isModify = false

        val tempCIDataVOList = existsCmdbCIDataList.filter { it.ciId.equals(cmdbCIVO.ciId) }
        tempCIDataVOList.forEach { existsVO ->
            val vo = cmdbCIDataVOList.firstOrNull { existsVO.attributeId.equals(it.attributeId) }
            if (vo != null) {
                if (existsVO.value != vo.value)
                    isModify = true
            } else
                isModify = true
        }
        return isModify
    }

    /**
     * Strips the prefix, parses the rest as a number, adds one and left-pads it with zeros;
     * "P_DB_0008" gives "P_DB_0009". A non-numeric remainder throws NumberFormatException.
     */
    private fun newCiNo(lastCiNo: String, service: String): String {
        val prefix = "${Constants.CINO_PREFIX}_${service.uppercase(Locale.getDefault())}_"
        val newSequence = (lastCiNo.replace(prefix, "")).toLong() + 1
        return prefix + "${newSequence}".padStart(Constants.CINO_LENGTH, '0')
    }

    /**
     * Uses the first row's ci_no plus one, or 1 when the service has no CI yet; with length 4 and
     * no rows the result is prefix plus "0001".
     */
    private fun getLastCiNo(itsm: ConnectionVO, service: String): String {
        val prefix = "${Constants.CINO_PREFIX}_${service.uppercase(Locale.getDefault())}_"
        val ciNoList = sqlExecutor.executeQuery(itsm, zeniusQuery.getLastCINoToService(prefix))
        val lastCiNo = if (ciNoList.isNotEmpty()) {
            (ciNoList.first()["ci_no"]?.toString()!!.replace(prefix, "")).toLong() + 1
        } else {
            //초기 Data 값일떄,
            1
        }
        return prefix + "${lastCiNo}".padStart(Constants.CINO_LENGTH, '0')
    }

    /**
     * Values are added in the order the CI_CREATE statement's parameters expect; an empty list
     * skips the database and reports success.
     */
    private fun saveToCmdbCI(conn: Connection, ciCreateList: MutableList<CmdbCIVO>): Boolean {
        var isSuccess = true
        if (ciCreateList.isNotEmpty()) {
            val sql = zeniusQuery.getSaveQuery(Constants.SaveType.CI_CREATE.value)
            val valueArrayList = mutableListOf<List<Any?>>()
            ciCreateList.forEach {
                val valueArray = mutableListOf<Any?>()
                valueArray.add(it.ciId)
                valueArray.add(it.ciNo)
                valueArray.add(it.ciName)
                valueArray.add(it.ciDesc)
                valueArray.add(it.ciStatus)
                valueArray.add(it.typeId)
                valueArray.add(it.automatic)
                valueArray.add(it.mappingId)
                valueArrayList.add(valueArray)
            }
            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }
        return isSuccess
    }

    /**
     * Each attribute row binds ciId, attributeId and value in that order for the CI_DATA_CREATE
     * statement.
     */
    private fun saveToCmdbCIData(conn: Connection, ciDataCreateList: MutableList<CmdbCIDataVO>): Boolean {
        var isSuccess = true
        if (ciDataCreateList.isNotEmpty()) {
            val sql = zeniusQuery.getSaveQuery(Constants.SaveType.CI_DATA_CREATE.value)
            val valueArrayList = mutableListOf<List<Any?>>()
            ciDataCreateList.forEach {
                val valueArray = mutableListOf<Any?>()
                valueArray.add(it.ciId)
                valueArray.add(it.attributeId)
                valueArray.add(it.value)
                valueArrayList.add(valueArray)
            }
            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }
        return isSuccess
    }

    /**
     * For the CI_UPDATE statement, ciId and mappingId are bound last, after the updated columns;
     * their position must match that statement.
     */
    private fun updateToCmdbCI(conn: Connection, ciUpdateList: MutableList<CmdbCIVO>): Boolean {
        var isSuccess = true
        if (ciUpdateList.isNotEmpty()) {
            val sql = zeniusQuery.getSaveQuery(Constants.SaveType.CI_UPDATE.value)
            val valueArrayList = mutableListOf<List<Any?>>()
            ciUpdateList.forEach {
                val valueArray = mutableListOf<Any?>()
                valueArray.add(it.ciNo)
                valueArray.add(it.ciName)
                valueArray.add(it.ciDesc)
                valueArray.add(it.ciStatus)
                valueArray.add(it.typeId)
                valueArray.add(it.automatic)
                valueArray.add(it.ciId)
                valueArray.add(it.mappingId)
                valueArrayList.add(valueArray)
            }
            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }
        return isSuccess
    }

    /**
     * Deletes every stored attribute row of each updated CI in one statement, so the full new
     * attribute set can then be inserted without duplicates.
     */
    private fun deleteToCmdbCIData(conn: Connection, ciUpdateList: MutableList<CmdbCIVO>): Boolean {
        var isSuccess = true
        if (ciUpdateList.isNotEmpty()) {
            val ciIdSet = mutableSetOf<String>()
            ciUpdateList.forEach {
                ciIdSet.add(it.ciId)
            }
            val sql = zeniusQuery.deleteCmdbCIData(ciIdSet)
            isSuccess = sqlExecutor.executeUpdate(conn, sql)
        }
        return isSuccess
    }

    /**
     * Re-inserts attribute rows after deleteToCmdbCIData, using the same three-value layout as
     * inserts for new CIs.
     */
    private fun updateToCmdbCIData(conn: Connection, ciDataUpdateList: MutableList<CmdbCIDataVO>): Boolean {
        var isSuccess = true
        if (ciDataUpdateList.isNotEmpty()) {
            val sql = zeniusQuery.getSaveQuery(Constants.SaveType.CI_DATA_UPDATE.value)
            val valueArrayList = mutableListOf<List<Any?>>()
            ciDataUpdateList.forEach {
                val valueArray = mutableListOf<Any?>()
                valueArray.add(it.ciId)
                valueArray.add(it.attributeId)
                valueArray.add(it.value)
                valueArrayList.add(valueArray)
            }
            isSuccess = sqlExecutor.executeBatch(conn, sql, valueArrayList)
        }
        return isSuccess
    }

    /**
     * The order matters: current rows of updated CIs are read and copied to history before any
     * update or delete, so history keeps the values being replaced.
     */
    private fun saveToCmdb(
        conn: Connection,
        ciCreateList: MutableList<CmdbCIVO>,
        ciUpdateList: MutableList<CmdbCIVO>,
        ciDataCreateList: MutableList<CmdbCIDataVO>,
        ciDataUpdateList: MutableList<CmdbCIDataVO>
    ) {
        val ciHistoryList = mutableListOf<Map<String, Any>>()
        val ciDataHistoryList = mutableListOf<Map<String, Any>>()

        // History is read through sqlExecutor.executeQuery on config.itsm rather than through
        // conn, and only for CIs that are about to be updated.
        if (ciUpdateList.isNotEmpty()) {
            val ciIdSet = mutableSetOf<String>()
            ciUpdateList.forEach {
                ciIdSet.add(it.ciId)
            }
            ciHistoryList.addAll(getLastCIList(ciIdSet))
            ciDataHistoryList.addAll(getLastCIDataList(ciIdSet))
        }
        // insert -> history cmdb ci, ci_data
        if (ciHistoryList.isNotEmpty()) {
            // Attribute history is written only when CI history rows were found, and each history
            // row uses the stored seq plus one.
            saveToCmdbCIHistory(conn, ciHistoryList)
            saveToCmdbCIDataHistory(conn, ciDataHistoryList)
        }

        // 1. insert, update CMDB_CI
        saveToCmdbCI(conn, ciCreateList)
        // insert CMDB_CI_DATA
        saveToCmdbCIData(conn, ciDataCreateList)

        // CI rows are updated first; their old attribute rows are then deleted and replaced.
        updateToCmdbCI(conn, ciUpdateList)

        // delete CMDB_CI_DATA
        deleteToCmdbCIData(conn, ciUpdateList)
        // insert CMDB_CI_DATA
        updateToCmdbCIData(conn, ciDataUpdateList)
    }

    /**
     * Each history row gets a fresh UUID and a seq one above the value read, and every column is
     * bound as text.
     */
    private fun saveToCmdbCIDataHistory(conn: Connection, ciDataHistoryList: List<Map<String, Any>>): Boolean {
        val sql = zeniusQuery.getSaveQuery(Constants.SaveType.CI_DATA_HISTORY.value)
        val valueArrayList = mutableListOf<List<Any>>()
        ciDataHistoryList.forEach {
            val valueArray = mutableListOf<Any>()
            valueArray.add(UtilProvider().getUUID())
            valueArray.add(it["ci_id"].toString())
            valueArray.add(it["seq"].toString().toLong() + 1)
            valueArray.add(it["attribute_id"].toString())
            valueArray.add(it["attribute_name"].toString())
            valueArray.add(it["attribute_desc"].toString())
            valueArray.add(it["attribute_type"].toString())
            valueArray.add(it["attribute_text"].toString())
            valueArray.add(it["attribute_value"].toString())
            valueArray.add(it["value"].toString())
            valueArrayList.add(valueArray)
        }
        return sqlExecutor.executeBatch(conn, sql, valueArrayList)
    }

    /**
     * Binds the history columns in the order the CI_HISTORY statement expects, ending with a
     * constant true.
     */
    private fun saveToCmdbCIHistory(conn: Connection, ciHistoryList: List<Map<String, Any>>): Boolean {
        val sql = zeniusQuery.getSaveQuery(Constants.SaveType.CI_HISTORY.value)
        val valueArrayList = mutableListOf<List<Any>>()
        ciHistoryList.forEach {
            val valueArray = mutableListOf<Any>()
            valueArray.add(UtilProvider().getUUID())
            valueArray.add(it["ci_id"].toString())
            valueArray.add(it["seq"].toString().toLong() + 1)
            valueArray.add(it["ci_no"].toString())
            valueArray.add(it["ci_name"].toString())
            valueArray.add(it["ci_status"].toString())
            valueArray.add(it["type_id"].toString())
            valueArray.add(it["class_id"].toString())
            valueArray.add(it["ci_icon"].toString())
            valueArray.add(it["ci_desc"].toString())
            valueArray.add(true)
            valueArrayList.add(valueArray)
        }
        return sqlExecutor.executeBatch(conn, sql, valueArrayList)
    }

    /**
     * Reads the current attribute rows of the given CIs; saveToCmdbCIDataHistory copies them into
     * history.
     */
    private fun getLastCIDataList(ciIdSet: MutableSet<String>): List<Map<String, Any>> {
        val sql = zeniusQuery.getITSMCMDBCIDataHistory(ciIdSet)
        return sqlExecutor.executeQuery(config.itsm!!, sql)
    }

    /**
     * Reads the current CI rows of the given CIs; saveToCmdbCIHistory copies them into history.
     */
    private fun getLastCIList(ciIdSet: MutableSet<String>): List<Map<String, Any>> {
        val sql = zeniusQuery.getITSMCMDBCIHistory(ciIdSet)
        return sqlExecutor.executeQuery(config.itsm!!, sql)
    }

    /**
     * Logs the counts of new and updated CIs and attribute rows at info level, and each queued
     * object at debug level.
     */
    private fun print(
        service: String,
        ciCreateList: MutableList<CmdbCIVO>,
        ciUpdateList: MutableList<CmdbCIVO>,
        ciDataCreateList: MutableList<CmdbCIDataVO>,
        ciDataUpdateList: MutableList<CmdbCIDataVO>
    ) {
        logger.info("[${service.uppercase(Locale.getDefault())}] New (${ciCreateList.size}, ${ciDataCreateList.size}) | Update (${ciUpdateList.size}, ${ciDataUpdateList.size}) ")
        ciCreateList.forEach { logger.debug(it.toString()) }
        ciDataCreateList.forEach { logger.debug(it.toString()) }

        ciUpdateList.forEach { logger.debug(it.toString()) }
        ciDataUpdateList.forEach { logger.debug(it.toString()) }
    }

    /**
     * Applies the config's ci mapping, which maps "name" or "desc" to an EMS column; other keys
     * are ignored. A non-String value throws ClassCastException.
     */
    private fun setCI(
        service: String,
        data: Map<String, Any>
    ): ServiceCIVO {

        val ciMapping = config.data?.get(service)?.ci
        val serviceCI = ServiceCIVO()
        ciMapping?.forEach { (key, value) ->
            if (data[value] != null) {
                when (key) {
                    "desc" -> serviceCI.desc = data[value] as String
                    "name" -> serviceCI.name = data[value] as String
                }
            }
        }
        return serviceCI
    }

    /**
     * Builds one row per ITSM attribute, including unmapped ones, so every attribute is written;
     * when there is no mapped value, value keeps the CmdbCIDataVO default.
     */
    private fun setCIData(
        itsmVO: ItsmVO,
        mappingKeyToEmsValueMap: Map<String, Any>,
        ciId: String
    ): List<CmdbCIDataVO> {

        val cmdbCIDataVOList = mutableListOf<CmdbCIDataVO>()
        itsmVO.attributes.forEach {
            val cmdbCIDataVO = CmdbCIDataVO(ciId, it.attributeId)
            if (mappingKeyToEmsValueMap[it.mappingId] != null) {
                cmdbCIDataVO.value = mappingKeyToEmsValueMap[it.mappingId].toString()
            }
            cmdbCIDataVOList.add(cmdbCIDataVO)
        }
        return cmdbCIDataVOList
    }

    /**
     * Maps config keys to EMS column values; with mapping {"cpu": "cpu_count"} and a row
     * {"cpu_count": 4}, the result is {"cpu": 4}. Absent or null columns are left out.
     */
    private fun setConfigMappingKeyToEmsValue(
        service: String,
        data: Map<String, Any>
    ): Map<String, Any> {

        val mappingData = config.data?.get(service)?.mapping
        val map = mutableMapOf<String, Any>()
        mappingData?.forEach { (key, value) ->
            data[value]?.let { map.put(key, it) }
        }
        return map.toMap()
    }

    /**
     * ci_id, mapping_id, ci_status and type_id are cast as non-null Strings, so a null or
     * non-String value in them throws; automatic is set to false on every row.
     */
    private fun getExistsCmdbCIList(itsm: ConnectionVO, mappingKeyValues: MutableSet<String>): List<CmdbCIVO> {
        val query = zeniusQuery.getExistsCmdbCIList(mappingKeyValues)
        val existsCIList = sqlExecutor.executeQuery(itsm, query)

        val cmdbCIList = mutableListOf<CmdbCIVO>()
        existsCIList.forEach { row ->
            val ciId = row["ci_id"] as String
            val ciNo = row["ci_no"] as String?
            val ciName = row["ci_name"] as String?
            val ciDesc = row["ci_desc"] as String?
            val mappingId = row["mapping_id"] as String
            val ciStatus = row["ci_status"] as String
            val typeId = row["type_id"] as String

            cmdbCIList.add(CmdbCIVO(ciId, ciNo, ciName, ciDesc, ciStatus, typeId, false, mappingId))
        }
        return cmdbCIList.toList()
    }

    /**
     * Collects the CI ids into a set and loads all their attribute rows in one query; a null value
     * column stays null.
     */
    private fun getExistsCmdbCIDataList(itsm: ConnectionVO, existsCmdbCIList: List<CmdbCIVO>): List<CmdbCIDataVO> {
        val ciIdSet = mutableSetOf<String>()
        existsCmdbCIList.forEach { ciIdSet.add(it.ciId) }

        val query = zeniusQuery.getExistsCmdbCIDataList(ciIdSet)
        val existsCIDataList = sqlExecutor.executeQuery(itsm, query)

        val cmdbCIDataList = mutableListOf<CmdbCIDataVO>()
        existsCIDataList.forEach { row ->
            cmdbCIDataList.add(
                CmdbCIDataVO(
                    row["ci_id"].toString(),
                    row["attribute_id"].toString(),
                    row["value"] as String?
                )
            )
        }
        return cmdbCIDataList.toList()
    }
}
