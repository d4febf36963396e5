/*
 * Checks the text helpers separately: TextReader line splitting with byte-order-mark handling,
 * TextUtils2 time and token parsing, BufferedByteWriter flushing and failures, and TaggedText tag
 * edits.
 */
package com.evnetor.memodict

import app.book.BufferedByteWriter
import app.book.TaggedText
import app.book.TextReader
import app.book.TextUtils2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream

class TextToolsTest {
    /**
     * readLine is called until it first returns null, so the list holds every line before the end
     * of input, in order.
     */
    private fun lines(bytes: ByteArray): List<String> {
        val reader = TextReader(ByteArrayInputStream(bytes), 4)
        return generateSequence { reader.readLine() }.toList()
    }

    @Test
    fun textReaderFollowsTheBomAndKeepsALastLineWithoutNewline() {
        // The UTF-8 mark is expected to be dropped, CRLF to count as one break, and the
        // unterminated "b" to be kept.
        assertEquals(listOf("é中", "b"), lines(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "é中\r\nb".toByteArray()))
        assertEquals(listOf("中a"), lines(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + "中a".toByteArray(Charsets.UTF_16LE)))
        // The second newline ends an empty line, but nothing after the last newline makes another
        // line.
        assertEquals(listOf("中", ""), lines(byteArrayOf(0xFE.toByte(), 0xFF.toByte()) + "中\n\n".toByteArray(Charsets.UTF_16BE)))
        assertEquals(listOf("ab", "c"), lines("a\uFEFFb\nc".toByteArray()))
    }

    @Test
    fun timesParseAndFormat() {
        // 3 min 7.25 s gives 180000 + 7250 = 187250 ms.
        assertEquals(187250, TextUtils2.parseTimeToMs("03:07.25"))
        assertEquals(3723500000L, TextUtils2.parseTimeMicros("1:02:03.5"))
        assertEquals(60000, TextUtils2.parseTimeMs("1:00-2:00"))
        assertEquals(120000, TextUtils2.parseTimeAfterDash("1:00-2:00"))
        assertEquals(0, TextUtils2.parseTimeAfterDash("1:00"))
        assertEquals(listOf("1:05", "1:00:05", "0:00", "10:00"), listOf(65000, 3605000, 999, 600000).map { TextUtils2.formatTime(it) })
    }

    @Test
    fun tokensCharsBytesAndTags() {
        assertEquals(listOf("你好", "12世界"), TextUtils2.splitTokens("ab你好, 12(注)世界").toList())
        // An unclosed parenthesis is expected to drop the rest of the text, leaving one empty
        // token.
        assertEquals(listOf(""), TextUtils2.splitTokens("(未闭合 你好").toList())
        assertEquals(20641, TextUtils2.charIndex(0xB0, 0xA1))
        assertEquals(16, TextUtils2.charIndex(0x87 - 256, 0x10))
        assertEquals(59136, TextUtils2.charIndex(0x94, 0x00))

        val out = ByteArrayOutputStream()
        val writer = BufferedByteWriter(out, 2)
        listOf(200, 1, 65).forEach { writer.writeByte(it) }
        writer.close()
        assertArrayEquals(byteArrayOf(200.toByte(), 1, 65), out.toByteArray())
        var closed = false
        val full = object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
            override fun close() { closed = true }
        }
        val failing = BufferedByteWriter(full, 2)
        // The first write is expected to succeed and the second to raise the stream's IOException.
        failing.writeByte(1)
        assertThrows(IOException::class.java) { failing.writeByte(2) }
        // Closing a writer that holds one byte is expected to raise the stream's error yet still
        // close the stream, which the check below shows.
        assertThrows(IOException::class.java) { BufferedByteWriter(full, 2).also { it.writeByte(1) }.close() }
        assertTrue(closed)

        val tagged = TaggedText("n", "f")
        tagged.setText("a<x=1>b")
        tagged.setTag("x", "22")
        tagged.setTag("y", "3")
        // setTag is expected to replace an existing value in place and append a missing tag at the
        // end; findTag gives an empty string for an absent tag.
        assertEquals("a<x=22>b<y=3>", tagged.text)
        assertEquals(listOf("22", "3", ""), listOf("x", "y", "z").map { tagged.findTag(it) })
    }
}
