package app.btle.events

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import ble.peripheral.BtlePeripheralProxy
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.FitnessMachineType
import com.solnotor.btle_dart.models.BtleService
import solnotor.fitness.endpoint.FitnessUuids
import no.nordicsemi.android.support.v18.scanner.ScanRecord

/**
 * Property initializers and the init block run in declaration order, so services must stay above
 * init, which reads it.
 */
@SuppressLint("MissingPermission")
class Peripheral(
    val device: BluetoothDevice,
    private var advertisementData: ScanRecord?
) {
    // id represents in this instance the mac address.
    val id: String = device.address
    /**
     * Falls back to the MAC address when the device reports no name.
     */
    val name: String = device.name ?: device.address
    val fitnessMachineType: FitnessMachineType?
    val transmitPower: Int? = advertisementData?.txPowerLevel
    var connection: BtlePeripheralProxy? = null

    /**
     * UUIDs with no matching BtleService are dropped. No advertisement record yields an empty
     * list.
     */
    val services: List<BtleService> = advertisementData?.serviceUuids?.mapNotNull { uuid ->
        BtleService.entries.find { it.identifier == uuid.uuid }
    }.orEmpty()

    init {
        // The machine type is only advertised in the fitness machine service data.
        this.fitnessMachineType = if (services.contains(BtleService.FITNESS_MACHINE)) {
            this.advertisementData
                ?.serviceData
                ?.get(ParcelUuid(FitnessUuids.serviceUuid()))
                ?.let { FitnessMachineType.fromBytes(it) }
        } else {
            null
        }
    }

    /**
     * Manufacturer payload: the company id as two little-endian bytes followed by its data.
     */
    fun getManufacturerData(): ByteArray? {
        val raw = advertisementData?.manufacturerSpecificData ?: return null
        // An empty record gives null rather than an empty payload.
        if (raw.size() == 0) return null

        // Prefer company id 621 when present (0x026D)
        val preferred = raw.get(0x026D)
        if (preferred != null) {
            // 0x026D becomes the bytes 0x6D, 0x02.
            val key = uint16ToBytes(0x026D)
            return key + preferred
        }

        // Fallback: first entry
        val keyInt = raw.keyAt(0)
        val bytes = raw.valueAt(0)
        val key = uint16ToBytes(keyInt)
        return key + bytes
    }

    /**
     * services, transmitPower and fitnessMachineType were fixed at construction and do not follow
     * this update. Only getManufacturerData reads the new record.
     */
    fun setAdvertisementData(advertisementData: ScanRecord?) {
        this.advertisementData = advertisementData
    }
}
