package vo

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Mapped from a CMDB attribute row; mappingId is the attribute's key under data.<service>.mapping
 * in the configuration.
 */
data class CmdbAttributeVO(
    @JsonProperty("attribute_id")
    val attributeId: String? = null,
    @JsonProperty("mapping_id")
    val mappingId: String? = null
) : Serializable
