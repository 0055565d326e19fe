/*
 * Binds a BtleServiceSource to the heart rate service; the rest is inherited.
 */
package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceSource

class HeartRateServiceSource : BtleServiceSource() {
    override val service = BtleService.HEART_RATE
}
