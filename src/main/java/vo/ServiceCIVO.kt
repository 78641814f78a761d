/*
 * Serializable mutable holder for a nullable name and desc, both defaulting to null.
 */
package vo

import java.io.Serializable

data class ServiceCIVO(
        var name: String? = null,
        var desc: String? = null
): Serializable
