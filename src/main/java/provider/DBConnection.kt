/*
 * Opens and closes PostgreSQL JDBC connections from connection settings, logging failures instead
 * of throwing them.
 */
package provider

import constants.Constants

import java.sql.Connection
import java.sql.DriverManager

import org.slf4j.LoggerFactory

import vo.ConnectionVO

class DBConnection {

    private val logger = LoggerFactory.getLogger(javaClass)

    fun getConnection(connectionVO: ConnectionVO): Connection? {
        var conn: Connection? = null
        var url: String? = null
        try {
            url = "jdbc:postgresql://${connectionVO.host}:${connectionVO.port}/${connectionVO.database}"
            conn = DriverManager.getConnection(url, connectionVO.username, connectionVO.password);

        } catch (e: Exception) {
            logger.error(Constants.ERROR.FAILED_GET_CONNECTION.msg)
            e.printStackTrace()
        }
        return conn
    }

    /**
     * Does nothing for null, and a failing close is only logged.
     */
    fun closeConnection(conn: Connection?) {
        try {
            conn?.close()
        } catch (e: Exception) {
            logger.error(Constants.ERROR.FAILED_CLOSE_CONNECTION.msg)
            e.printStackTrace()
        }
    }

}
