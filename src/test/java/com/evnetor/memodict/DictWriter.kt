/*
 * Builds dictionary and voice files for tests in little-endian binary. Each record is cut into
 * pages of perPage records, and every page starts with a table of 16-bit offsets. A table of
 * contents gives each page's running record count, running end offset and key word. The file opens
 * with 'J', two zero bytes, the format char, and a 32-bit offset of the first page, followed by
 * the header, the table of contents and then the pages.
 */
package com.evnetor.memodict

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Writes a dictionary in DictFileReader's format: entries (word, phonetic, definition) sorted by
 * word, perPage records a page, every page keyed by its last word.
 */
object DictWriter {
    private fun chars(s: String, out: ByteArrayOutputStream) {
        // ASCII is one byte; any other char becomes two bytes, high then low, and each string ends
        // with a 0 byte.
        for (c in s) {
            val i = c.code
            if (i < 128) { out.write(i); continue }
            // For example, U+4E2D (20013) is kept as is and written as 0xAE 0x2D; 233 is below
            // 2304, so it becomes 10217 and is written as 0x87 0xE9.
            val cc = when { i < 2304 -> i + 9984; i >= 59136 -> i - 59136 + 13312; else -> i }
            out.write((cc shr 8) - 32 + 0x80)
            out.write(cc and 0xFF)
        }
        out.write(0)
    }

    /**
     * Writes the 4 bytes of v, least significant first; short() below does the same with 2 bytes.
     */
    private fun int(out: ByteArrayOutputStream, v: Int) { for (k in 0..3) out.write(v shr (8 * k) and 0xFF) }
    private fun short(out: ByteArrayOutputStream, v: Int) { out.write(v and 0xFF); out.write(v shr 8 and 0xFF) }

    fun write(file: File, entries: List<Triple<String, String, String>>, perPage: Int = 100, html: Boolean = false,
              format: Char = 'D', payload: ByteArray? = null): File {
        val records = entries.map { (w, p, d) -> ByteArrayOutputStream().also { chars(w, it); chars(p, it); chars(d, it) }.toByteArray() }
        return writeRecords(file, records, entries.map { it.first }, 2, perPage, html, format, payload)
    }

    /** A voice library: encoding 3 records of the word (UTF-8) and its sounds. */
    fun writeVoices(file: File, voices: List<Pair<String, List<ByteArray>>>): File {
        // A voice record holds a count byte, one 16-bit offset for each part, then the word's
        // UTF-8 bytes and the sounds. The first offset is just past the offset table.
        val records = voices.map { (word, sounds) ->
            val parts = listOf(word.toByteArray()) + sounds
            val out = ByteArrayOutputStream()
            out.write(parts.size)
            // For example, the word "hi" with one 10-byte sound gives offsets 5 and 7 and a
            // 17-byte record.
            var offset = 1 + 2 * parts.size
            for (part in parts) { short(out, offset); offset += part.size }
            parts.forEach { out.write(it) }
            out.toByteArray()
        }
        return writeRecords(file, records, voices.map { it.first }, 3, 100, false, 'V', null)
    }

    private fun writeRecords(file: File, all: List<ByteArray>, words: List<String>, encoding: Int, perPage: Int, html: Boolean,
                             format: Char, payload: ByteArray?): File {
        val entries = words
        val pages = all.chunked(perPage).map { records ->
            val out = ByteArrayOutputStream()
            // Offsets count from the page start, past n + 1 shorts; the extra last offset marks
            // the end of the page, and offsets are 16-bit, so a page must stay under 65536 bytes.
            var offset = (records.size + 1) * 2
            for (r in records) { short(out, offset); offset += r.size }
            short(out, offset)
            records.forEach { out.write(it) }
            out.toByteArray()
        }
        val table = ByteArrayOutputStream()
        var count = 0
        var end = 0
        for ((i, page) in pages.withIndex()) {
            // Running totals; for example, 250 entries at 100 a page give counts 100, 200 and 250,
            // and keys entries[99], [199] and [249].
            count += minOf(perPage, entries.size - i * perPage)
            end += page.size
            int(table, count)
            int(table, end)
            val key = entries[minOf(entries.size, (i + 1) * perPage) - 1]
            // The key length takes one byte, followed by one 16-bit UTF-16 unit per char.
            table.write(key.length)
            key.forEach { short(table, it.code) }
        }
        val head = ByteArrayOutputStream()
        head.write(encoding)
        // Flag 1 is always set, 0x10 is added for HTML and 2 when a payload block follows.
        head.write((if (html) 0x11 else 1) or (if (payload != null) 2 else 0))  // flags: keys, html, values
        head.write(0); head.write(0)
        short(head, pages.size)
        short(head, 64)                    // buffer of 64 KB
        // An optional block is tagged 200 and followed by its 32-bit size and bytes; a 0 tag ends
        // the list of blocks.
        if (payload != null) { short(head, 200); int(head, payload.size); head.write(payload) }
        short(head, 0)
        head.write(table.toByteArray())
        val out = ByteArrayOutputStream()
        out.write('J'.code); out.write(0); out.write(0); out.write(format.code)
        // 8 covers the magic bytes and this int, so the value is where the first page starts.
        int(out, 8 + head.size())
        out.write(head.toByteArray())
        pages.forEach { out.write(it) }
        file.writeBytes(out.toByteArray())
        return file
    }
}
