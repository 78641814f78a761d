/*
 * Exercises the whole EMS-to-CMDB sync against live databases, using the same decrypted
 * configuration that main builds. Helpers run raw SQL on either connection and read CMDB rows back
 * as maps keyed by mapping id. Each test seeds EMS rows, runs the sync, and compares the CMDB
 * tables with exact expected values.
 */
package manager

import constants.Constants
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import provider.DBConnection
import provider.InitProvider
import provider.SqlExecutor
import vo.ConnectionVO
import java.io.File

// Runs against the stand-in databases that stubs/db.sh starts.
class ZeniusManagerTest {
    private val initProvider = InitProvider()
    /**
     * Built per test instance, and JUnit Jupiter creates one instance per test method, so the
     * credentials are decrypted before each test.
     */
    private val config = initProvider.standardPBEStringEncryptor(initProvider.initProcessor())
    /**
     * Expected ci_no values are this prefix, the service code and a six-digit counter starting at
     * 1, e.g. sms row 1 becomes prefix_SMS_000001.
     */
    private val prefix = "${Constants.CINO_PREFIX}_"
    private val clearCmdb = "delete from cmdb_ci; delete from cmdb_ci_data; " +
            "delete from cmdb_ci_history; delete from cmdb_ci_data_history"
    /**
     * Ends with a semicolon so the cleanup and seeding steps can append more statements; the
     * driver must accept several statements in one execute.
     */
    private val clearEms = "delete from sms_server; delete from nms_device; delete from dbms_instance;"

    private fun execute(connectionVO: ConnectionVO, sql: String) {
        // Each call opens its own connection, and use closes it even when the statement fails.
        DBConnection().getConnection(connectionVO)!!.use { it.createStatement().execute(sql) }
    }

    private fun itsm(sql: String) = SqlExecutor(config).executeQuery(config.itsm!!, sql)

    // CIs by mapping id, and each CI's data as attribute id -> value
    private fun cis() = itsm("select * from cmdb_ci").associateBy { it["mapping_id"] }
    /**
     * A null value stays as a null entry in the map, which the nms_1 check relies on.
     */
    private fun data(ciId: Any?) =
        itsm("select attribute_id, value from cmdb_ci_data where ci_id = '$ciId'")
            .associate { it["attribute_id"] to it["value"] }

    /**
     * A fresh manager per call, so the second sync sees only what the first one wrote to the
     * database.
     */
    private fun sync() = ZeniusManager(config).emsExecute()

    // leaves the stand-ins as stubs/db.sh loads them, with an empty CMDB
    @AfterEach
    fun restoreStandIns() {
        execute(config.itsm!!, clearCmdb)
        // The path is relative to the working directory, so tests must run from the project root.
        execute(config.ems!!, clearEms + File("stubs/ems.sql").readText())
    }

    @Test
    fun `sync creates new CIs, then updates only changed ones and writes their history`() {
        // Clearing first keeps the ci_no counters starting at 1.
        execute(config.itsm!!, clearCmdb)
        execute(config.ems!!, clearEms + """
            insert into sms_server values (1, 'web', 'Web', '192.0.2.1', 'Debian 12'),
                (2, 'app', 'App', '192.0.2.2', 'Debian 12');
            insert into nms_device values (1, 'switch', 'Switch', '198.51.100.1', null);
            insert into dbms_instance values (1, 'orders', null, 'PostgreSQL', 5432)""")

        sync()
        // the sync's own ITSM connection is closed; only this query's is left
        assertEquals(1L, itsm("select count(*) as n from pg_stat_activity where usename = current_user")[0]["n"])
        // Mapping ids join the service name and the EMS row key, e.g. server_id 1 gives sms_1.
        val first = cis()
        assertEquals(mapOf("sms_1" to "${prefix}SMS_000001", "sms_2" to "${prefix}SMS_000002",
            "nms_1" to "${prefix}NMS_000001", "dbms_1" to "${prefix}DBMS_000001"), first.mapValues { it.value["ci_no"] })
        assertEquals(listOf("web", "Web", "use", "type_server"),
            listOf("ci_name", "ci_desc", "ci_status", "type_id").map { first["sms_1"]!![it] })
        assertEquals(mapOf("attr_server_ip" to "192.0.2.1", "attr_server_os" to "Debian 12"), data(first["sms_1"]!!["ci_id"]))
        assertEquals(mapOf("attr_database_type" to "PostgreSQL", "attr_database_port" to "5432"), data(first["dbms_1"]!!["ci_id"]))
        // a row without a value for a mapped column still gets its CI, with that data left empty
        assertEquals(mapOf("attr_network_ip" to "198.51.100.1", "attr_network_vendor" to null), data(first["nms_1"]!!["ci_id"]))

        // a mapped value changes on one row, the name on another, and a row is added
        execute(config.ems!!, """
            update sms_server set os_name = 'Debian 13' where server_id = 1;
            update nms_device set device_name = 'core' where device_id = 1;
            insert into sms_server values (3, 'db', 'DB', '192.0.2.3', 'Debian 12')""")
        // Snapshots the two untouched rows, each as its CI row plus data, to show the second sync
        // leaves them as they were.
        val before = listOf("sms_2", "dbms_1").associateWith { first[it] to data(first[it]!!["ci_id"]) }

        sync()
        val second = cis()
        // The new server continues that service's counter at 3 instead of restarting at 1.
        assertEquals("${prefix}SMS_000003", second["sms_3"]!!["ci_no"])
        assertEquals(mapOf("attr_server_ip" to "192.0.2.3", "attr_server_os" to "Debian 12"), data(second["sms_3"]!!["ci_id"]))
        assertEquals("core", second["nms_1"]!!["ci_name"])
        assertEquals("Debian 13", data(second["sms_1"]!!["ci_id"])["attr_server_os"])
        // Whole rows are compared, so an unchanged CI must not be rewritten in any column.
        assertEquals(before, listOf("sms_2", "dbms_1").associateWith { second[it] to data(second[it]!!["ci_id"]) })

        // history holds the old state, seq 1, of the changed CIs only
        val history = itsm("select ci_id, seq, ci_name, class_id from cmdb_ci_history").associateBy { it["ci_id"] }
        // Only sms_1 and nms_1 changed, so only they have history, each at seq 1 with its
        // pre-change name and class.
        assertEquals(mapOf(first["sms_1"]!!["ci_id"] to listOf(1L, "web", "class_server"),
            first["nms_1"]!!["ci_id"] to listOf(1L, "switch", "class_network")),
            history.mapValues { (_, row) -> listOf(row["seq"], row["ci_name"], row["class_id"]) })
        val dataHistory = itsm("select ci_id, seq, attribute_id, attribute_name, value from cmdb_ci_data_history " +
                "where ci_id = '${first["sms_1"]!!["ci_id"]}' order by attribute_id")
        assertEquals(listOf(listOf(1L, "attr_server_ip", "IP", "192.0.2.1"), listOf(1L, "attr_server_os", "OS", "Debian 12")),
            dataHistory.map { listOf(it["seq"], it["attribute_id"], it["attribute_name"], it["value"]) })
        // Four rows: both attributes of sms_1 and both of nms_1 are copied, not only the changed
        // one.
        assertEquals(4, itsm("select ci_id from cmdb_ci_data_history").size)
    }

    @Test
    fun `a failing sync throws and writes nothing`() {
        execute(config.itsm!!, clearCmdb)
        // nms is still listed under service, but has no data entry
        val broken = config.copy(data = LinkedHashMap(config.data!!).apply { remove("nms") })
        assertThrows(NoSuchElementException::class.java) { ZeniusManager(broken).emsExecute() }
        // No CI from any service remains after the failure.
        assertEquals(emptyMap<Any?, Any?>(), cis())
    }

    @Test
    fun `an unknown service type is refused`() {
        // The factory rejects names other than its known service types, with this exact message.
        val e = assertThrows(Exception::class.java) { ZeniusManagerFactory().emsServiceManager("xms") }
        assertEquals("Service does not exist", e.message)
    }
}
