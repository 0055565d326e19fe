package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceProvider

/**
 * Declares only its service and carries no event or data.
 */
class UnityLoginData: BtleServiceProvider() {
    override val service: BtleService = BtleService.UNITY_LOGIN
}
