/*
 * Lets MediaPlayer read a sound straight from a byte array held in memory.
 */
package app.book

import android.media.MediaDataSource

/**
 * Hands a sound held in memory to MediaPlayer.
 */
class ByteArrayMediaDataSource(private val data: ByteArray) : MediaDataSource() {
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= data.size) return -1
        // Reads that run past the end are cut short: 100 bytes asked for at position 950 of 1000
        // copy only 50.
        val count = minOf(size.toLong(), data.size - position).toInt()
        System.arraycopy(data, position.toInt(), buffer, offset, count)
        return count
    }

    override fun getSize(): Long = data.size.toLong()

    override fun close() {
    }
}
