/*
 * Defines a BtleServiceSource whose sole override sets its service to UNITY_LOGIN.
 */
package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceSource

class UnityLoginData: BtleServiceSource() {
    override val service: BtleService = BtleService.UNITY_LOGIN
}
