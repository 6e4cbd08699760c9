@file:JvmName("SetupShareViewModelKt")

package com.obtalio.adults.share

import java.io.ByteArrayOutputStream
import java.io.InputStream

private const val BUFFER_BYTES = 8_192

/** Reads up to [limit] bytes, stopping early at the end of the stream. */
internal fun InputStream.readNBytesCompat(limit: Int): ByteArray {
    val stream = ByteArrayOutputStream()
    val buffer = ByteArray(BUFFER_BYTES)
    while (stream.size() < limit) {
        // Asks for no more than remains, so the result never exceeds limit: 10000 reads 8192, then
        // 1808.
        val read = read(buffer, 0, minOf(BUFFER_BYTES, limit - stream.size()))
        // A negative count marks end of stream.
        if (read < 0) break
        stream.write(buffer, 0, read)
    }
    return stream.toByteArray()
}
