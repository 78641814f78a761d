/*
 * Runs JDBC queries, single updates and batched updates, turning query rows into maps keyed by
 * lowercase column names and turning bound batch rows into a readable SQL log. executeQuery
 * obtains and closes its own connection. executeUpdate and executeBatch use a connection the
 * caller passes in, and roll it back and close it when a statement fails. executeBatch binds each
 * row through setPsmtParameter, which also rebuilds the SQL with values substituted into sqlLog;
 * getSqlLog reads that text, so it reflects the last row bound by this instance. Failures are
 * logged through UtilProvider and mostly reported as an empty list or false.
 */
package provider

import constants.Constants

import java.io.IOException
import java.io.Reader
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.SQLException
import java.sql.Timestamp
import java.sql.Types
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer

import manager.service.ZeniusService

import org.slf4j.LoggerFactory

import vo.ConfigVO
import vo.ConnectionVO

class SqlExecutor(private val config:ConfigVO){
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Holds the substituted SQL text from the latest setPsmtParameter call; it is replaced even
     * when binding fails and is shared by all calls on this instance.
     */
    private var sqlLog = StringBuffer()

    /**
     * Returns an empty list when getConnection yields null or any step throws, because rows are
     * added to the list only after the whole result set has been mapped.
     */
    fun executeQuery(connectionVO:ConnectionVO,query:String):MutableList<Map<String,Any>>{
        var conn:Connection? = null
        var rs:ResultSet? = null
        val list = mutableListOf<Map<String,Any?>>()
        try{
            conn = ZeniusService.dbConnection.getConnection(connectionVO)
            if(conn!=null){
                val psmt = conn.prepareStatement(query)
                // The timeout in seconds comes from config.query.timeoutSec when both are present,
                // otherwise from Constants.DEFAULT_TIMEOUTSEC.
                psmt.queryTimeout = config.query?.timeoutSec?.toInt() ?: Constants.DEFAULT_TIMEOUTSEC
                rs = psmt.executeQuery()
                list.addAll(resultSetToListMap(rs))
                conn.close()
            }
        }catch (e:Exception){
            // There is no finally block, so the connection is closed separately on the success
            // path and here on failure.
            conn?.close()
            logger.error(UtilProvider().printStackTraceToString(e))
            e.printStackTrace()
        }

        // 결과 셋 반환
        @Suppress("UNCHECKED_CAST")
        return list as MutableList<Map<String,Any>>
    }

    /**
     * Returns true only when the statement affects at least one row, so an UPDATE or DELETE that
     * matches nothing gives false. No query timeout is set here. On failure the passed connection
     * is rolled back and closed, so the caller cannot reuse it.
     */
    fun executeUpdate(conn:Connection, sql:String) : Boolean{
        var isSuccess = false

        try{
            val psmt = conn.prepareStatement(sql)

            val cnt = psmt.executeUpdate()
            psmt.close()
            if(cnt > 0){
                isSuccess = true
            }

        }catch(e:Exception){
            isSuccess = false
            logger.error(UtilProvider().printStackTraceToString(e))
            conn.rollback()
            conn.close()
            e.printStackTrace()
        }

        return isSuccess
    }
    /**
     * Each inner list is one parameter row bound by position; for example, "INSERT INTO t VALUES
     * (?, ?)" with [["a", 1], ["b", 2]] adds two batch entries. The counts from executeBatch are
     * not inspected, so true only means nothing threw, and an empty list adds no entries.
     */
    fun executeBatch(conn:Connection, sql:String, list:List<List<Any?>>) : Boolean{
        var isSuccess = false

        try{
            val psmt = conn.prepareStatement(sql)
            psmt.queryTimeout = config.query?.timeoutSec?.toInt() ?: Constants.DEFAULT_TIMEOUTSEC

            for(result in list){

                setPsmtParameter(result,sql,psmt)
                psmt.addBatch()
                // Clearing after addBatch keeps a shorter next row from inheriting values left
                // over from the previous row.
                psmt.clearParameters()
            }
            psmt.executeBatch()
            psmt.clearBatch()
            psmt.close()

            isSuccess = true
        }catch(e:Exception){
            isSuccess = false
            logger.error(UtilProvider().printStackTraceToString(e))
            conn.rollback()
            conn.close()
            e.printStackTrace()
        }

        return isSuccess
    }





    private fun resultSetToListMap(rs:ResultSet):List<Map<String,Any?>>{
        val list = mutableListOf<Map<String,Any?>>()

        while(rs.next()){
            val vo = mutableMapOf<String,Any?>()
            val rsmd: ResultSetMetaData = rs.metaData
            val numberOfColumns = rsmd.columnCount

            for (column in 1..numberOfColumns) {
                var value:Any? = null
                when (rsmd.getColumnType(column)) {
                    // A NULL integer column becomes an empty string, not null; getBigDecimal is
                    // used for the null check because getLong would return 0.
                    Types.BIGINT, Types.INTEGER -> {
                        val bd = rs.getBigDecimal(column)
                        value = if (bd == null) "" else rs.getLong(column)
                    }
                    // Decimals with scale > 0 become Float unless their double value exceeds
                    // Float.MAX_VALUE, so 12.50 becomes 12.5f. Whole numbers become Int only when
                    // strictly between Int.MIN_VALUE and Int.MAX_VALUE, so 3000000000, and
                    // Int.MAX_VALUE itself, stay Long. NULL stays null here.
                    Types.NUMERIC, Types.DECIMAL -> {
                        val bd = rs.getBigDecimal(column)
                        value = if (bd == null) {
                            null
                        }else {
                            if (bd.scale() > 0) { // 소수점
                                val floatExpected = bd.toDouble()
                                if (floatExpected < Float.MAX_VALUE) {
                                    bd.toFloat()
                                } else {
                                    floatExpected
                                }
                            } else { // 소수점 없는 것
                                val intExpected = bd.toLong()
                                if (intExpected < Integer.MAX_VALUE && intExpected > Integer.MIN_VALUE) {
                                    bd.toInt()
                                } else {
                                    intExpected
                                }
                            }
                        }
                    }

                    // As with integers, a NULL floating-point column is returned as an empty
                    // string.
                    Types.REAL, Types.DOUBLE -> {
                        val bd = rs.getBigDecimal(column)
                        value = if (bd == null) "" else rs.getDouble(column)
                    }
                    Types.TIMESTAMP -> value = rs.getTimestamp(column)
                    Types.VARCHAR, Types.CHAR ,Types.LONGVARCHAR -> value = rs.getString(column)
                    // The CLOB is copied in 1024-character chunks; a null stream yields an empty
                    // string, and read errors are rethrown as SQLException carrying only the
                    // message.
                    Types.CLOB -> {
                        var rd:Reader? = null
                        val sb = StringBuffer()
                        try {
                            rd = rs.getCharacterStream(column)
                            if (rd != null) {
                                val buf = CharArray(1024)
                                var readCnt = 0
                                while (rd.read(buf, 0, 1024).also { readCnt = it } != -1) {
                                    sb.append(buf, 0, readCnt)
                                }
                                rd.close()
                            }
                        }catch(e:Exception){
                            throw SQLException("${e.message}")
                        }finally{
                            if (rd != null) {
                                try {
                                    rd.close()
                                } catch (ie: IOException) {
                                    ie.printStackTrace()
                                }
                            }
                        }
                        value = sb.toString()
                    }
                    Types.DATE -> value = rs.getDate(column)
                    else -> value = rs.getObject(column)
                }

                // 알파벳 소문자만 사용
                val columnName = rsmd.getColumnName(column).lowercase(Locale.getDefault())

                // Keys are lowercased with the default locale, so two columns with the same
                // lowercased name leave only the later value in the row map.
                vo.put(columnName,value)
            }
            list.add(vo)
        }

        return list
    }

    /**
     * Binds objArr to psmt with 1-based indexes, choosing a typed setter by runtime type; a
     * java.util.Date is converted to Timestamp from its millisecond time, and null or other types
     * go through setObject.
     */
    private fun setPsmtParameter(objArr:List<Any?>, sql:String, psmt: PreparedStatement){
        val buf = StringBuffer()
        try{
            val size = objArr.size
            for (i in 0 until size) {
                val obj = objArr[i]
                if (obj is String) {
                    psmt.setString(i + 1, obj.toString())
                } else if (obj is Int) {
                    psmt.setInt(i + 1, obj)
                } else if (obj is Long) {
                    psmt.setLong(i + 1, obj)
                } else if (obj is Double) {
                    psmt.setDouble(i + 1, obj)
                } else if (obj is Float) {
                    psmt.setFloat(i + 1, obj)
                } else if (obj is Date || obj is Timestamp) {
                    psmt.setTimestamp(i + 1, if (obj is Timestamp) obj else Timestamp((obj as Date).time))
                } else {
                    psmt.setObject(i + 1, obj)
                }
            }
            // Rebuilds the SQL for the log by appending each chunk between question marks followed
            // by the next value; Strings, Dates and Timestamps are quoted, others use toString.
            // For example, "UPDATE t SET a=? WHERE b=?" with ["x", 5] splits into "UPDATE t SET
            // a=", " WHERE b=" and " ", giving "UPDATE t SET a='x' WHERE b=5 ".
            var queMarkCount = 0
            val tok = StringTokenizer("$sql ", "?")
            while (tok.hasMoreTokens()) {
                val oneChunk = tok.nextToken()
                buf.append(oneChunk)
                try {
                    var value: Any? = null
                    if (objArr.size > queMarkCount) {
                        value = objArr[queMarkCount++]
                        value = if (value !is String && value !is Date && value !is Timestamp) {
                            value.toString()
                        } else {
                            StringBuilder().append('\'').append(value).append('\'').toString()
                        }
                    } else {
                        // Once the values run out, a chunk that has more chunks after it gets the
                        // text null, and the final chunk gets nothing.
                        value = if (tok.hasMoreTokens()) null else ""
                    }
                    buf.append("$value")
                } catch (e: Throwable) {
                    buf.append("ERROR WHEN PRODUCING QUERY STRING FOR LOG.$e")
                }
            }
            // SQL that yields no chunks is logged unchanged.
            if(buf.isEmpty()) buf.append(sql)
        }catch (e:Exception){
            logger.error(UtilProvider().printStackTraceToString(e))
            e.printStackTrace()
            // Rethrown after logging so that executeBatch's handler performs the rollback.
            throw e
        }finally {
            // Assigned in finally so sqlLog holds whatever text was built, even partial text, when
            // binding throws.
            sqlLog = buf
        }
    }

    fun getSqlLog(): String {
        return sqlLog.toString()
    }
}
