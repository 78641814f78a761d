/*
 * Holds one CMDB type record, with Jackson mapping snake_case JSON keys such as type_id and
 * p_type_id onto Kotlin properties.
 */
package vo

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Every property is nullable and defaults to null, so a record still builds when any key is
 * missing from the JSON.
 */
data class CmdbTypeVO(
    @JsonProperty("type_id")
    val typeId: String? = null,
    @JsonProperty("p_type_id")
    val pTypeId: String? = null,
    @JsonProperty("type_name")
    val typeName: String? = null,
    @JsonProperty("type_desc")
    val typeDesc: String? = null,
    @JsonProperty("type_alias")
    val typeAlias: String? = null,
    @JsonProperty("type_level")
    val typeLevel: Int? = null,
    @JsonProperty("class_id")
    val classId: String? = null,
    @JsonProperty("type_icon")
    val typeIcon: String? = null

): Serializable
