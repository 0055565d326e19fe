/*
 * Binds a BtleServiceSource to the dumbbells service; the rest is inherited.
 */
package app.btle.events

import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceSource

class DumbbellsServiceSource : BtleServiceSource() {
    override val service = BtleService.DUMBBELLS
}
