/*
 * Turns a configured service key string into a new service object for that EMS service kind, and
 * raises an error on an unknown key.
 */
package manager

import constants.Constants
import manager.service.ZeniusService
import manager.service.impl.ZeniusDbms
import manager.service.impl.ZeniusNms
import manager.service.impl.ZeniusSms
import org.slf4j.LoggerFactory

class ZeniusManagerFactory {
    private val logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Builds a fresh instance on every call; matching is exact, so "SMS" reaches the else branch,
     * which logs and throws.
     */
    fun emsServiceManager(serviceType: String): ZeniusService {
        return when (serviceType) {
            Constants.ServiceType.SMS.value -> ZeniusSms()
            Constants.ServiceType.NMS.value -> ZeniusNms()
            Constants.ServiceType.DBMS.value -> ZeniusDbms()
            else -> {
                logger.error(Constants.ERROR.NOT_FOUND_SERVICE.msg)
                throw Exception(Constants.ERROR.NOT_FOUND_SERVICE.msg)
            }
        }
    }
}
