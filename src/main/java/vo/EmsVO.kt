/*
 * Pairs a service name with a mutable list of row maps that starts empty so callers can append to
 * it.
 */
package vo

import java.io.Serializable

data class EmsVO(
    val service: String,
    val data: MutableList<Map<String, Any>> = mutableListOf()
) : Serializable
