package app.book

import java.io.OutputStream

class BufferedByteWriter( private var os:OutputStream, private val bufferSize:Int ) {
    private var buffer:ByteArray? = ByteArray(bufferSize); private var count = 0

    /**
     * Writes any partial buffer before flushing and closing. The stream is closed even when that
     * fails, and the failure reaches the caller.
     */
    fun close() {
        try { if( count > 0 ) os.write( buffer, 0, count ); os.flush() }
        finally { os.close(); buffer = null }
    }

    fun writeByte( i:Int ) {
        // toByte() keeps the low 8 bits, so the 256 shift stores the same byte.
        val ch = if( i > 128 ) i - 256 else i
        buffer!![count++] = ch.toByte()
        if( count == bufferSize ) { os.write( buffer, 0, count ); count = 0 }
    }
}
