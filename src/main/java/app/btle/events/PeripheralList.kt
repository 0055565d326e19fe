/*
 * Holds discovered peripherals in insertion order, kept unique by id, with lookup and removal by
 * id or by index.
 */
package app.btle.events

class PeripheralList {

    val peripherals = mutableListOf<Peripheral>()

    fun add(peripheral: Peripheral) {
        // A peripheral whose id is already listed is ignored, so the first instance added stays.
        if (peripherals.isEmpty() ||
            peripherals.none { it.id == peripheral.id }) {
            peripherals.add(peripheral)
        }
    }

    fun findById(id: String): Peripheral? = peripherals.find { it.id == id }

    fun removeById(id: String): Peripheral? {
        val index: Int = peripherals.indexOfFirst { it.id == id }
        // indexOfFirst returns -1 when no id matches, so removal then yields null.
        return if (index > -1) {
            removeAt(index)
        } else {
            null
        }
    }

    fun removeAt(index: Int): Peripheral = peripherals.removeAt(index)
}
