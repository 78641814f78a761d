/*
 * Holds the host, port, database and credentials for one connection; only username and password
 * can be reassigned.
 */
package vo

import java.io.Serializable

data class ConnectionVO(
    val host: String,
    val port: Int,
    val database: String,
    var username: String,
    var password: String
) : Serializable
