/*
 * Groups the fixed strings the program compares against or logs: connection kinds, service kinds,
 * error messages, query identifiers, save kinds and resource file names. Each enum keeps its text
 * in a property, so callers use that property rather than the enum name.
 */
package constants

object Constants {
    enum class ConnectionType(val value: String) {
        ITSM("itsm"),
        EMS("ems")
    }

    /**
     * These value strings are what ZeniusManagerFactory.emsServiceManager matches a configured
     * service key against; any other key makes it log and throw.
     */
    enum class ServiceType(val value: String) {
        SMS("sms"),
        NMS("nms"),
        DBMS("dbms")
    }

    /**
     * CONFIG_SERVICE_NOT_FOUND and NOT_FOUND_SERVICE carry the same text, so a logged message
     * alone does not show which entry produced it.
     */
    enum class ERROR(val msg: String) {
        CONFIG_FILE_NOT_FOUND("Configuration file does not exist"),
        CONFIG_CONVERTER_CONNECTION("Connection information conversion error in configuration file"),
        CONFIG_CONVERTER_QUERY("Query information conversion error in configuration file"),
        CONFIG_SERVICE_NOT_FOUND("Service does not exist"),

        FAILED_GET_CONNECTION("Failed to get connection"),
        FAILED_CLOSE_CONNECTION("Failed to close connection"),

        NOT_FOUND_SERVICE("Service does not exist"),
        NOT_FOUND_QUERY("Query does not exist")
    }

    /**
     * The identifier text lives in value, not in the enum name; for example
     * GET_ITSM_CMDB_TYPE_LIST holds getITSMCMDBTypeList.
     */
    enum class QueryId(val value: String) {
        GET_EXISTS_CMDB_CI_LIST("getExistsCmdbCIList"),
        GET_EXISTS_CMDB_CI_DATA_LIST("getExistsCmdbCIDataList"),
        GET_ITSM_CMDB_TYPE_LIST("getITSMCMDBTypeList"),
        GET_ITSM_CMDB_ATTRIBUTE_LIST("getITSMCMDBAttributeList"),
        GET_LAST_CI_NO_TO_SERVICE("getLastCINoToService"),
        GET_ITSM_CMDB_CI_HISTORY("getITSMCMDBCIHistory"),
        GET_ITSM_CMDB_CI_DATA_HISTORY("getITSMCMDMCIDataHistory"),
        DELETE_CMDB_CI_DATA("deleteCmdbCIData"),
        INSERT_CI("insertCI"),
        UPDATE_CI("updateCI"),
        INSERT_CI_DATA("insertCIData"),
        INSERT_CI_HISTORY("insertCIHistory"),
        INSERT_CI_DATA_HISTORY("insertCIDataHistory")
    }

    enum class SaveType(val value: String) {
        CI_CREATE("ci_create"),
        CI_UPDATE("ci_update"),
        CI_DATA_CREATE("ci_data_create"),
        CI_DATA_UPDATE("ci_data_update"),
        CI_DATA_DELETE("ci_data_delete"),
        CI_HISTORY("ci_history"),
        CI_DATA_HISTORY("ci_data_history")
    }

    enum class Encryptor(val value: String) {
        ALGORITHM("PBEWithMD5AndDES"),
        KEY("<ENCRYPTION_KEY>")
    }

    const val CONFIG_FILE = "configuration.yml"
    const val QUERY_FILE = "zeniusQuery.xml"
    const val CINO_PREFIX = "Zenius"
    const val CINO_LENGTH = 6
    const val DEFAULT_TIMEOUTSEC = 10
}
