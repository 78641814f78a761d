/*
 * Runs one EMS query per configured service and pairs each result rows list with its service key.
 */
package manager.impl

import manager.ZeniusManager
import org.slf4j.LoggerFactory
import provider.SqlExecutor
import vo.ConfigVO
import vo.EmsVO

class EmsManager(private val config: ConfigVO) {
    private val logger = LoggerFactory.getLogger(this::class.java)
    private var sqlExecutor = SqlExecutor(config)
    /**
     * These !! unwraps throw at construction when ems, data or services is missing from the
     * config.
     */
    private val connectionVO = config.ems!!
    private val configData = config.data!!
    private val configServices = config.services!!

    fun getEMSData(): List<EmsVO> {
        logger.debug("Get EMS information")

        val emsDataList = mutableListOf<EmsVO>()

        // Only data keys also listed in services are queried; a service without a data entry is
        // skipped.
        configData.filter { (key, _) ->
            configServices.contains(key)
        }.forEach { (key, value) ->
            logger.debug("$key Query")

            emsDataList.add(EmsVO(
                key, sqlExecutor.executeQuery(
                    connectionVO, ZeniusManager.factory.emsServiceManager(key).getQuery(value)
                )
            ))
        }

        return emsDataList.toList()
    }
}
