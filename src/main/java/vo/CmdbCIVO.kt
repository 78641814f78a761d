package vo

import java.io.Serializable

/**
 * A CMDB CI row; automatic defaults to false, so a CI built without it equals one read back from
 * the database.
 */
data class CmdbCIVO(
    val ciId: String,
    val ciNo: String?,
    val ciName: String?,
    val ciDesc: String?,
    val ciStatus: String,
    val typeId: String,
    val automatic: Boolean = false,
    val mappingId: String
) : Serializable
