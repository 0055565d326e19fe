/*
 * Wraps a received UartMessage as a UART-message BtleEvent whose payload is the message's map
 * form.
 */
package app.btle.events

import com.solnotor.android.sdk.tgbtlekit.endpoints.uart.UartMessage
import com.solnotor.btle_dart.models.BtleService
import com.solnotor.btle_dart.models.BtleServiceEvent

data class UartMessageData(val message: UartMessage) : BtleEvent() {
    override val service: BtleService = BtleService.UART
    override val event: BtleServiceEvent = BtleServiceEvent.UART_MESSAGE
    /**
     * Getter without backing field, so the map is rebuilt on every read.
     */
    override val data: Any
        get() = message.uartMessageToMap()
}
