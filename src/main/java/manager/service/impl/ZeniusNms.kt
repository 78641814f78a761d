/*
 * Concrete ZeniusService relying entirely on the inherited query building.
 */
package manager.service.impl

import manager.service.ZeniusService

class ZeniusNms : ZeniusService()
