package vo

import java.io.Serializable

/**
 * One attribute value of a CMDB CI; value stays null when the EMS row has none.
 */
data class CmdbCIDataVO(
    val ciId: String,
    val attributeId: String?,
    var value: String? = null
) : Serializable
