package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceSource

/**
 * Overrides only the service. Everything else comes from BtleServiceSource.
 */
class MenuUnlockerEvent : BtleServiceSource() {

    override val service: BtleService = BtleService.SOLNOTOR_MENU_UNLOCKER
}
