package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceModel

/**
 * Overrides only the service. Everything else comes from BtleServiceModel.
 */
class MenuUnlockerEvent : BtleServiceModel() {

    private val service: BtleService = BtleService.SOLNOTOR_MENU_UNLOCKER
    override fun getService(): BtleService {
        return service
    }
}
