/*
 * Checks the SQL text built from mappings and query templates, without touching a database.
 */
package provider

import manager.service.impl.ZeniusSms
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import provider.sql.ZeniusQuery
import vo.ServiceMappingVO

class QueryBuildingTest {
    @Test
    fun `service query puts the mapping id first and each column once, in first-seen order`() {
        // host is mapped twice yet appears once, and the id column server_id leads the select
        // list.
        val mapping = ServiceMappingVO("servers", "server_id", "server",
            linkedMapOf("name" to "host", "desc" to "note"), linkedMapOf("hostname" to "host", "ip" to "addr"))
        assertEquals("select server_id, host, note, addr from servers", ZeniusSms().getQuery(mapping))
    }

    @Test
    fun `query file templates get quoted lists and the prefix with single quotes doubled`() {
        val query = ZeniusQuery()
        // A quote inside a mapping id is doubled so it stays inside the SQL literal.
        val list = query.getExistsCmdbCIList(linkedSetOf("sms_1", "sms_o'2"))
        assertTrue(list.contains("mapping_id in ('sms_1', 'sms_o''2')"), list)
        // The prefix gets the same quote doubling and a trailing % for the LIKE match.
        val last = query.getLastCINoToService("P'_SMS_")
        assertTrue(last.contains("like 'P''_SMS_%'"), last)
    }
}
