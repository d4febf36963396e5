/*
 * Decodes a byte stream into text lines, refilling a fixed buffer through readUnsignedByte as
 * readLine consumes it. The first byte of the stream fixes the decoding once: a BOM lead byte
 * selects UTF-8, UTF-16LE or UTF-16BE, and anything else falls back to UTF-8. Call readLine until
 * it returns null, then close.
 */
package app.book

import java.io.InputStream
import java.nio.charset.Charset

/**
 * bufferSize is both the array length and the most bytes asked for per read; with zero, every read
 * returns 0, which readUnsignedByte treats as end of stream.
 */
class TextReader( stream: InputStream, private var bufferSize: Int ) {
    private var stream: InputStream = stream
    private var buffer: ByteArray? = ByteArray(bufferSize)
    private var position = 0
    private var count = 0

    /**
     * -1 until readLine sees the first byte; after that, 1 means UTF-16LE, 2 UTF-16BE and 3 UTF-8.
     */
    private var encodingMode = -1
    /**
     * True only until the first byte is examined, so BOM detection happens once per reader.
     */
    private var bomPending = true

    fun close() {
        try { stream.close(); buffer = null }
        catch( e:Exception ) { println("Error: " + e) }
    }

    fun readUnsignedByte(): Int {
        // Refills the buffer when drained. Returns 0..255, or -1 once the stream yields no more
        // bytes or fails.
        if( position >= count ) {
            try {
                count = stream.read(buffer, 0, bufferSize)
                position = 0
            } catch( e:Exception ) { println("Error: " + e); count = 0 }
            // At end of stream read returns -1, so count stays non-positive and every later call
            // retries the read and returns -1 again.
            if( count <= 0 ) return -1
        }
        val ch = buffer!![position++].toInt()
        // Kotlin bytes are signed, so 0xFF arrives as -1 and is shifted back to 255.
        return if( ch < 0 ) ch + 0x100 else ch
    }

    /**
     * Returns the next line without its line feed, or null once the stream is exhausted and
     * nothing was gathered; a last line lacking a newline is still returned.
     */
    fun readLine(): String? {
        val line = StringBuffer(); var ch:Int; var b0:Int; var b1:Int; var eof = false
        while( true ) {
            ch = readUnsignedByte()
            if( ch == -1 ) { eof = true; break }
            else {
                // Only the first byte is matched; the rest of the BOM is skipped unchecked, so EF
                // BB BF drops BB and BF.
                if( bomPending ) {
                    if( ch == 239 ) { // UTF8 BOM
                        readUnsignedByte(); readUnsignedByte()
                        encodingMode = 3
                        bomPending = false
                        continue
                    }
                    else if( ch == 254 ) { // UTF16BE BOM
                        readUnsignedByte()
                        encodingMode = 2
                        bomPending = false
                        continue
                    }
                    else if( ch == 255 ) { // UTF16LE BOM
                        readUnsignedByte()
                        encodingMode = 1
                        bomPending = false
                        continue
                    }
                    else if( encodingMode < 0 ) { // 如果没有检测到指定，默认为UTF8
                        encodingMode = 3
                    }
                    bomPending = false // 文件开头，并且没有检测到BOM
                }
                when( encodingMode ) {
                    1,2 -> { // UTF16 BE/LEEndian
                        b0 = readUnsignedByte()
                        if( b0 == -1 ) { eof = true; break }
                        // LE treats the first byte as low: bytes 41 00 give 0x0041, 'A'; BE swaps
                        // the roles.
                        if( encodingMode == 1 ) ch = ( b0 shl 8 ) or ch else ch = ( ch shl 8 ) or b0
                    }
                    0 -> { // GBK
                        if( ch >= 128 ) {
                            b0 = readUnsignedByte()
                            if( b0 == -1 ) { eof = true; break }
                            try {
                                val temp = ByteArray(2)
                                if( ch < 128 ) temp[0] = ch.toByte() else temp[0] = (ch - 256).toByte()
                                if( b0 < 128 ) temp[1] = b0.toByte() else temp[1] = (b0 - 256).toByte()
                                ch = String(temp, Charset.forName("GBK"))[0].toInt() // GB2312 GBK GB18030
                            } catch( e:Exception ) { ch = 32 }
                        }
                    }
                    else// UTF8 ... -> 1000 0000
                    -> {
                        if( ch >= 128 ) {
                            b0 = readUnsignedByte()
                            // A sequence cut off by end of stream drops that character and ends
                            // the line as at EOF.
                            if( b0 == -1 ) { eof = true; break }
                            // A 110xxxxx lead starts a two-byte sequence: C3 A9 gives (3 shl 6) or
                            // 0x29 = 0xE9, 'é'. Any other lead at or above 128 is read as three
                            // bytes.
                            if( ch and 224 == 192 ) { ch = ( ch and 0x1F shl 6 ); b1 = b0 and 63 }
                            else {
                                b1 = readUnsignedByte()
                                if( b1 == -1 ) { eof = true; break }
                                // Three-byte case: E4 B8 AD gives 0x4000 or 0xE00 or 0x2D =
                                // 0x4E2D.
                                ch = ( ch and 0xF shl 12 ) or (( b0 and 63 ).shl(6))
                                b1 = b1 and 63
                            }
                            ch = ch or b1
                        }
                    }
                }
                // The test runs on the decoded value, so a UTF-16 0x000A also ends the line;
                // U+FEFF is dropped wherever it appears in the text.
                if( ch == 10 ) break
                else if( ch == 65279 ) continue
                else line.append(ch.toChar())
            }
        }
        // Removing one trailing '\r' makes CRLF and LF input give the same lines.
        if( eof && line.isEmpty() ) return null
        else if( line.isNotEmpty() && line[ line.length - 1 ] == '\r' ) line.deleteCharAt(line.length - 1)
        return line.toString()
    }
}
