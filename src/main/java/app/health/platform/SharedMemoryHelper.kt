package app.health.platform

import android.os.Parcel
import android.os.SharedMemory
import android.system.OsConstants

/** Helper class for reading and writing to SharedMemory from a Parcel. */
internal object SharedMemoryHelper {
  /**
   * Reads data from a [SharedMemory] instance and parses it using the given [parser] and returns
   * the result.
   *
   * This method retrieves the shared memory instance from the [Parcel], maps its contents to a
   * [ByteArray], and uses the provided [parser] to convert the [ByteArray] into the type [U].
   */
  fun <U> readFromParcel(source: Parcel, parser: (ByteArray) -> U): U {
    // use closes the SharedMemory once parsing returns, which also happens when the parser throws.
    return SharedMemory.CREATOR.createFromParcel(source).use {
      val buffer = it.mapReadOnly()
      // The parser gets a copy of the mapped bytes, so its result does not depend on the mapping
      // after it closes.
      val data = ByteArray(buffer.remaining())
      buffer.get(data)
      parser(data)
    }
  }

  /**
   * Writes a [ByteArray] to a [SharedMemory] instance and stores it in a [Parcel].
   *
   * The bytes are written to [SharedMemory], which is then made read-only and written to the
   * [Parcel].
   */
  fun writeToParcel(name: String, bytes: ByteArray, dest: Parcel, flags: Int) {
    bytes.let { data ->
      val shm = SharedMemory.create(name, data.size)
      shm.use {
        // The region must be writable before it can be mapped for writing.
        it.setProtect(OsConstants.PROT_READ or OsConstants.PROT_WRITE)
        val buffer = it.mapReadWrite()
        buffer.put(data)
        // Dropping write access before parceling means the receiving side can only map the region
        // read-only.
        it.setProtect(OsConstants.PROT_READ)
        it.writeToParcel(dest, flags)
      }
    }
  }
}
