/*
 * Extension helpers that read bits and a date from byte buffers, expand bytes into bit lists,
 * parse hex text and compare UUID lists; the bit helpers number bits from the least significant
 * end.
 */
package ble.peripheral

import com.google.gson.Gson
import java.nio.ByteBuffer
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.regex.Pattern

fun Byte.getBit(position: Int) = (this.toInt() shr position) and 1
fun ByteBuffer.getBitAt(position: Int): Int {
    // Position counts across the whole buffer from absolute index 0 and ignores the buffer's own
    // position, so 10 reads bit 2 of byte 1.
    val bitPos = position % 8
    val bytePos = position / 8
    return (get(bytePos).toInt() shr bitPos) and 1
}

fun ByteBuffer.isBitSet(position: Int) = getBitAt(position) == 1

/**
 * Order is ignored and duplicates cancel each other, so [a, a] matches [b, b]; reduce throws if
 * either list is empty.
 */
fun List<UUID>.xorHashesMatch(otherArray: List<UUID>): Boolean {
    val listHashCode = this.map { it.hashCode() }.reduce { a, b -> a xor b }
    val otherListHashCode = otherArray.map { it.hashCode() }.reduce { a, b -> a xor b }
    return listHashCode == otherListHashCode
}

fun ByteBuffer.readDate(offset: Int): Date {
    val cal = Calendar.getInstance()
    // From offset: a two-byte year, then month (1 to 12; Calendar counts from 0), day, hour,
    // minute and second, one byte each.
    cal.set(
        this.getShort(offset).toInt(),
        this.get(offset + 2).toInt() - 1,
        this.get(offset + 3).toInt(),
        this.get(offset + 4).toInt(),
        this.get(offset + 5).toInt(),
        this.get(offset + 6).toInt()
    )
    return cal.time
}

/**
 * 0x05 gives [1, 0, 1, 0, 0, 0, 0, 0].
 */
fun Byte.toBitList() = (0..7).toList().map { this.getBit(it) }

fun Collection<Byte>.bitsOfBytes() = map { it.toBitList() }.flatten()

/**
 * Digits pair greedily, so "abc" gives [0xab, 0x0c]; null comes back only if the pattern fails to
 * compile.
 */
fun String.hexToBytes(): ByteArray? {
    val regex = try {
        Pattern.compile("[0-9a-f]{1,2}", Pattern.CASE_INSENSITIVE)
    } catch (ex: Exception) {
        null
    }

    regex?.let {
        val bytes = ArrayList<Byte>()
        val m = it.matcher(this)
        // Characters that are not hex digits are skipped: "0a1f" and "0a:1f" give [0x0a, 0x1f].
        while (m.find()) {
            bytes += this.substring(m.start(), m.end()).toInt(16).toByte()
        }
        return bytes.toByteArray()
    }
    return null
}

fun ByteArray.bytesToJson(): String {
    val gson = Gson()
    return gson.toJson(this)
}
