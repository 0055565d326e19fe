/*
 * Connects FitnessMachineEndpoint to a simulated Peripheral that exposes the Fitness Machine
 * Service's data, feature and control point characteristics. Notifications written as raw bytes
 * are decoded by the endpoint and come back as broadcasts, which the tests look up by name. The
 * control point test shows commands answered through indications, with a repeated command giving
 * up while the first keeps waiting. Reading the feature characteristic sets what the endpoint
 * reports as supported.
 */
package solnotor.fitness.endpoint

import android.bluetooth.BluetoothGattCharacteristic
import app.fitness.bluetooth.FitnessMachineControlCommand
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.parsers.FitnessMachineControlPoint.Result
import com.solnotor.android.sdk.tgbtlekit.endpoints.fitnessMachine.FitnessMachineType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import solnotor.fitness.endpoint.FitnessUuids.Characteristics
import testing.Peripheral
import testing.Peripheral.Companion.characteristic
import testing.Peripheral.Companion.service
import testing.awaitTrue
import java.util.concurrent.CopyOnWriteArrayList

/** FTMS packets written by hand from the Bluetooth Fitness Machine Service specification. */
@RunWith(RobolectricTestRunner::class)
class FitnessMachineEndpointTest {
    private val context = RuntimeEnvironment.getApplication()
    private val treadmill = characteristic(Characteristics.treadmillData())
    private val crossTrainer = characteristic(Characteristics.crossTrainerData())
    private val indoorBike = characteristic(Characteristics.indoorBikeDataUuid())
    private val rower = characteristic(Characteristics.rowerDataUuid())
    private val stepClimber = characteristic(Characteristics.stepClimberData())
    private val stairClimber = characteristic(Characteristics.stairClimberData())
    /**
     * Eight zero bytes list no features, so nothing is supported until a test reads new ones.
     */
    private val feature = characteristic(Characteristics.machineFeature(), BluetoothGattCharacteristic.PROPERTY_READ).apply { value = ByteArray(8) }
    /**
     * Commands are written to the control point, and the machine answers by indication.
     */
    private val controlPoint = characteristic(Characteristics.controlPoint(), BluetoothGattCharacteristic.PROPERTY_INDICATE or BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val endpoint = FitnessMachineEndpoint(FitnessMachineType.undefined)
    /**
     * connect attaches the endpoint to the peripheral once per test instance.
     */
    private val peripheral = Peripheral(
        context, service(FitnessUuids.serviceUuid(), treadmill, crossTrainer, indoorBike, rower, stepClimber, stairClimber, feature, controlPoint)
    ).connect(endpoint)

    @Test
    fun decodesEachMachineDataNotification() {
        // Three flag bytes; speed 8.00 km/h, total distance 500 m.
        peripheral.notify(crossTrainer, 0x04, 0x00, 0x00, 0x20, 0x03, 0xF4, 0x01, 0x00)
        // Speed 25.50 km/h, cadence 181 half-rpm, power 200 W.
        peripheral.notify(indoorBike, 0x44, 0x00, 0xF6, 0x09, 0xB5, 0x00, 0xC8, 0x00)
        // Stroke rate 60 half-strokes/min, 100 strokes, total distance 70000 m (uint24, low byte first).
        peripheral.notify(rower, 0x04, 0x00, 60, 100, 0x00, 0x70, 0x11, 0x01)
        // Floors 3, step count 250.
        peripheral.notify(stepClimber, 0x00, 0x00, 0x03, 0x00, 0xFA, 0x00)

        // Each broadcast is looked up under two names; single shows that one packet gives one
        // broadcast.
        val crossTrainerData = peripheral.broadcasts("fmCrossTrainerDataSampled", "fmCrossTrainerData").single()
        assertEquals(8.0, crossTrainerData.getDouble("speed"), 1e-9)
        assertEquals(500, crossTrainerData.getInt("distance"))
        val bike = peripheral.broadcasts("fmIndoorBikeDataSampled", "fmIndoorBikeData").single()
        assertEquals(25.5, bike.getDouble("instantaneousSpeed"), 1e-9)
        // 181 half-rpm / 2 = 90.5 rpm.
        assertEquals(90.5, bike.getDouble("instantaneousCadence"), 1e-9)
        val rowerData = peripheral.broadcasts("fmRowerDataSampled", "fmRowerData").single()
        // 60 half-strokes / 2 = 30 strokes per minute.
        assertEquals(30.0, rowerData.getDouble("strokeRate"), 1e-9)
        assertEquals(100, rowerData.getInt("strokes"))
        assertEquals(70000, rowerData.getInt("distance"))
        val steps = peripheral.broadcasts("fmStepClimberDataSampled", "fmStepClimberData").single()
        assertEquals(3, steps.getInt("floors"))
        assertEquals(250, steps.getInt("steps"))
    }

    @Test
    fun crossTrainerFieldsNotAvailableAreLeftOutAndTheDirectionFollowsEachPacket() {
        // Speed 8.00 km/h; inclination and ramp angle 0x7FFF, not available.
        peripheral.notify(crossTrainer, 0x40, 0x00, 0x00, 0x20, 0x03, 0xFF, 0x7F, 0xFF, 0x7F)
        // Backward (flag bit 15), then forward again.
        peripheral.notify(crossTrainer, 0x00, 0x80, 0x00, 0x20, 0x03)
        peripheral.notify(crossTrainer, 0x00, 0x00, 0x00, 0x20, 0x03)

        val samples = peripheral.broadcasts("fmCrossTrainerDataSampled", "fmCrossTrainerData")
        // Fields flagged present but holding 0x7FFF are left out of the broadcast instead of being
        // sent with that value.
        assertFalse(samples.first().has("inclination") || samples.first().has("rampAngle"))
        // Each sample's direction comes from its own packet's flag, so the third sample goes back
        // to forward.
        assertEquals(listOf("forward", "backward", "forward"), samples.map { it.getString("movementDirection") })
    }

    @Test
    fun aCommandThatGivesUpWaitingLeavesTheRunningOneToFinish() {
        val results = CopyOnWriteArrayList<Result>()
        val record: (Result) -> Unit = { results += it }
        // The machine is slow to answer; the same command sent again gives up after 5 s.
        endpoint.sendCommand(context, FitnessMachineControlCommand.SetTargetHeartRate(120), record)
        endpoint.sendCommand(context, FitnessMachineControlCommand.SetTargetHeartRate(120), record)
        // The second, identical command gives up after 5 s and reports Result.unknown; awaitTrue
        // polls until it does.
        awaitTrue("the second command gives up") { results == listOf(Result.unknown) }
        // Then the machine answers the first: opcode 0x80, request 0x06, success.
        peripheral.notify(controlPoint, 0x80, 0x06, 0x01)
        // The late answer still completes the first command, so success arrives after unknown.
        awaitTrue("the first command succeeds") { results == listOf(Result.unknown, Result.success) }
    }

    @Test
    fun heartRateCanBeSentOnlyWhenTheMachineListsTheTarget() {
        // With all-zero features the heart rate target isn't listed.
        assertFalse(endpoint.isHeartRateSendSupported())
        // Machine features (4 bytes), then target settings with bit 4, heart rate.
        peripheral.read(feature, byteArrayOf(0, 0, 0, 0, 0x10, 0, 0, 0))
        // Once the read sets bit 4 of the target settings, sending heart rate is supported.
        assertTrue(endpoint.isHeartRateSendSupported())
    }
}
