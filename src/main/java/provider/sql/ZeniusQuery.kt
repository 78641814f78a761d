package provider.sql

import constants.Constants.ERROR.NOT_FOUND_QUERY
import constants.Constants.QUERY_FILE
import constants.Constants.QueryId.*
import constants.Constants.SaveType
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

class ZeniusQuery {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)
    private val queryMap: MutableMap<String, String> = mutableMapOf()

    init {
        logger.info("[zeniusQuery.xml] initialize")
        // Any parse failure is logged and swallowed, so the object is still created with an empty
        // or partial map; the failure only surfaces later as NOT_FOUND_QUERY from each getter.
        try {
            val dbf: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
            dbf.isIgnoringElementContentWhitespace = true
            // 외부 엔티티 참조 차단
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val db: DocumentBuilder = dbf.newDocumentBuilder()
            // The path is relative, so the file is resolved against the process working directory.
            val xml: Document = db.parse(QUERY_FILE)

            val root: Element = xml.documentElement
            val nodeList = root.getElementsByTagName("node")
            for (i in 0 until nodeList.length) {
                // Every element named "node" at any depth is read. A repeated id overwrites the
                // earlier query, and a node without id is stored under the empty key.
                val element = nodeList.item(i) as Element
                val id = element.getAttribute("id")
                val textContent = element.textContent
                // Trimming removes the layout whitespace around the SQL text;
                // isIgnoringElementContentWhitespace alone has no effect without a DTD.
                queryMap[id] = textContent.trim()
            }
        } catch (e: Exception) {
            logger.error("Error converting [zeniusQuery.xml]")
            e.printStackTrace()
        }

    }

    /**
     * CMDB 에 존재하는 CI 목록 조회 Query
     * @param mappingKeys: Set<String> - mappingKeys
     * @return String
     * @throws Exception
     */
    fun getExistsCmdbCIList(mappingKeys: Set<String>): String {
        val queryStr = queryMap[GET_EXISTS_CMDB_CI_LIST.value]
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${GET_EXISTS_CMDB_CI_LIST.value}] ${NOT_FOUND_QUERY.msg}")
            throw Exception(NOT_FOUND_QUERY.msg)
        }
        // Every "?" in the template is replaced, including one inside a string literal or comment
        // of the query, so templates must use "?" only where the IN list belongs.
        return queryStr.replace("?", setToStr(mappingKeys), false)
    }

    /**
     * CMDB Data 에 존재하는 itsmCiId 목록 조회
     * @param ciIdSet: Set<String> - ITSM CI ID SET
     * @return String
     * @throws Exception
     */
    fun getExistsCmdbCIDataList(ciIdSet: Set<String>) : String {
        val queryStr = queryMap[GET_EXISTS_CMDB_CI_DATA_LIST.value]
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${GET_EXISTS_CMDB_CI_DATA_LIST.value}] ${NOT_FOUND_QUERY.msg}")
            throw Exception(NOT_FOUND_QUERY.msg)
        }
        return queryStr.replace("?", setToStr(ciIdSet), false)
    }

    /**
     * ZENIUS CMDB 에 등록 할 ITSM CLASS ALIAS 목록 조회
     * @param aliasSet: Set<String> - ITSM CLASS ALIAS SET
     * @return String
     * @throws Exception
     */
    fun getITSMCMDBTypeList(aliasSet: Set<String>): String {
        val queryStr = queryMap[GET_ITSM_CMDB_TYPE_LIST.value]
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${GET_ITSM_CMDB_TYPE_LIST.value}] ${NOT_FOUND_QUERY.msg}")
            throw Exception(NOT_FOUND_QUERY.msg)
        }
        return queryStr.replace("?", setToStr(aliasSet), false)
    }

    /**
     * ZENIUS CMDB 에 등록할 ITSM CMDB Class ID 또는 Attribute ID 목록 조회
     * @param classIdSet: Set<String> - ITSM CMDB CLASS ID 집합
     * @return String
     * @throws Exception
     */
    fun getITSMCMDBAttributeList(classIdSet: Set<String>): String {
        val queryStr = queryMap[GET_ITSM_CMDB_ATTRIBUTE_LIST.value]
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${GET_ITSM_CMDB_ATTRIBUTE_LIST.value}] ${NOT_FOUND_QUERY.msg}")
            throw Exception(NOT_FOUND_QUERY.msg)
        }
        return queryStr.replace("?", setToStr(classIdSet), false)
    }

    /**
     * itsmCiNo 최대값을 구하기 위함
     * @param ciNoPrefix: String - CI_NO 접두어
     * @return String
     * @throws Exception
     */
    fun getLastCINoToService(ciNoPrefix: String) : String {
        val queryStr = queryMap[GET_LAST_CI_NO_TO_SERVICE.value]
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${GET_LAST_CI_NO_TO_SERVICE.value}] ${NOT_FOUND_QUERY.msg}")
            throw Exception(NOT_FOUND_QUERY.msg)
        }
        // The prefix is inserted without surrounding quotes, only with quotes doubled, so the
        // template itself must place "?" inside a quoted literal.
        return queryStr.replace("?", ciNoPrefix.replace("'", "''"), false)
    }

    /**
     * ITSM CMDB CI 이력 조회 Query
     * @param ciIdSet: Set<String> - ITSM CI ID SET
     * @return String
     * @throws Exception
     */
    fun getITSMCMDBCIHistory(ciIdSet: Set<String>) : String {
        val queryStr = queryMap[GET_ITSM_CMDB_CI_HISTORY.value]
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${GET_ITSM_CMDB_CI_HISTORY.value}] ${NOT_FOUND_QUERY.msg}")
            throw Exception(NOT_FOUND_QUERY.msg)
        }
        // Regex replace swaps every "?" like the literal replace in the sibling methods, so a
        // template may hold the placeholder more than once and each copy gets the same IN list.
        return queryStr.replace("\\?".toRegex(), setToStr(ciIdSet))
    }

    /**
     * ITSM CMDB CI Data 이력 조회 Query
     * @param ciIdSet: Set<String> - ITSM CI ID SET
     * @return String
     * @throws Exception
     */
    fun getITSMCMDBCIDataHistory(ciIdSet: Set<String>) : String {
        val queryStr = queryMap[GET_ITSM_CMDB_CI_DATA_HISTORY.value]
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${GET_ITSM_CMDB_CI_DATA_HISTORY.value}] ${NOT_FOUND_QUERY.msg}")
            throw Exception(NOT_FOUND_QUERY.msg)
        }
        return queryStr.replace("\\?".toRegex(), setToStr(ciIdSet))
    }

    /**
     * CMDB Data 삭제
     * @param ciIdSet: Set<String> - ITSM CI ID SET
     * @return String
     * @throws Exception
     */
    fun deleteCmdbCIData(ciIdSet: Set<String>) : String {
        val queryStr = queryMap[DELETE_CMDB_CI_DATA.value]
        if(queryStr.isNullOrEmpty()) {
            logger.error("[${DELETE_CMDB_CI_DATA.value}] ${NOT_FOUND_QUERY.msg}")
            throw Exception(NOT_FOUND_QUERY.msg)
        }
        return queryStr.replace("?", setToStr(ciIdSet), false)
    }

    /**
     * 객체 생성, 수정, 삭제 및 이력 저장 Query
     * @param saveType - CI_CREATE / CI_UPDATE / CI_DATA_CREATE / CI_DATA_UPDATE / CI_DATA_DELETE / CI_HISTORY / CI_DATA_HISTORY
     * @return String
     * @throws Exception
     */
    fun getSaveQuery(saveType: String): String {
        var query: String = ""
        when (saveType) {
            // 객체관리 생성
            SaveType.CI_CREATE.value -> {
                val queryStr = queryMap[INSERT_CI.value]
                if (queryStr.isNullOrEmpty()) {
                    logger.error("[${INSERT_CI.value}] ${NOT_FOUND_QUERY.msg}")
                    throw Exception(NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }

            SaveType.CI_UPDATE.value -> {
                val queryStr = queryMap[UPDATE_CI.value]
                if (queryStr.isNullOrEmpty()) {
                    logger.error("[${UPDATE_CI.value}] ${NOT_FOUND_QUERY.msg}")
                    throw Exception(NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }

            // 객체 상세 생성 및 수정
            SaveType.CI_DATA_CREATE.value, SaveType.CI_DATA_UPDATE.value -> {
                val queryStr = queryMap[INSERT_CI_DATA.value]
                if (queryStr.isNullOrEmpty()) {
                    logger.error("[${INSERT_CI_DATA.value}] ${NOT_FOUND_QUERY.msg}")
                    throw Exception(NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }

            // 객체 상세 삭제
            SaveType.CI_DATA_DELETE.value -> {
                // CI_DATA_DELETE returns the raw template with its "?" still in place, unlike
                // deleteCmdbCIData, which fills in the IN list.
                val queryStr = queryMap[DELETE_CMDB_CI_DATA.value]
                if (queryStr.isNullOrEmpty()) {
                    logger.error("[${DELETE_CMDB_CI_DATA.value}] ${NOT_FOUND_QUERY.msg}")
                    throw Exception(NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }

            // 객체 관리 이력 저장
            SaveType.CI_HISTORY.value -> {
                val queryStr = queryMap[INSERT_CI_HISTORY.value]
                if (queryStr.isNullOrEmpty()) {
                    logger.error("[${INSERT_CI_HISTORY.value}] ${NOT_FOUND_QUERY.msg}")
                    throw Exception(NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }

            // 객체 상세 이력 저장
            SaveType.CI_DATA_HISTORY.value -> {
                val queryStr = queryMap[INSERT_CI_DATA_HISTORY.value]
                if (queryStr.isNullOrEmpty()) {
                    logger.error("[${INSERT_CI_DATA_HISTORY.value}] ${NOT_FOUND_QUERY.msg}")
                    throw Exception(NOT_FOUND_QUERY.msg)
                }
                query = queryStr
            }
        }

        return query
    }

    /**
     * 문자열 Set 을 SQL IN 절 에 사용할 문자열 Parameter 로 반환
     * @param set: Set<String> - 문자열 목록
     * @return String
     */
    private fun setToStr(set: Set<String>) : String {
        // An empty set yields an empty string, which leaves "IN ()" in the query; callers must not
        // pass an empty set if the database rejects that.
        var str: String = ""
        // Order follows the set's iteration order; for a LinkedHashSet {"a","b"} the result is
        // 'a', 'b'.
        for ((index, alias) in set.withIndex()) {
            if(index > 0) {
                str = str + ", "
            }
            // 작은따옴표 이스케이프
            str = str + "'" + alias.replace("'", "''") + "'"
        }
        return str
    }

}
