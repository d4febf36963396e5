/*
 * Loads one source file, chosen by its case-insensitive extension, and serves its entries by
 * index: timed text (.txt/.lrc), subtitles (.srt) and .mbk files are parsed into `lines`, a Vector
 * of tagged strings such as "<TIME=a-b>\n<ORG>..</ORG>\n<TRL>..</TRL>"; audio names are only
 * recorded; anything else is opened as a binary dictionary through DictFileReader. Each parser
 * also fills the parallel page arrays pageTexts/pageIndexes, and loadLrc fills audioTimes.
 * loadEntry(index) puts its result in the time/original/translation fields rather than returning
 * it, decoding a masked record when a reader is in use and extracting tags from `lines` otherwise.
 * The pair `type` and `loaded` picks that branch in both loadEntry and release. The audio lookups
 * scan audioTimes in stored order and rely on it rising in both time and id.
 */
package com.evnetor.memodict

import app.book.AudioTimeObject
import app.book.TextReader
import app.book.TextUtils2
import app.book.WordObject
import java.util.Vector

/**
 * All loading happens during construction, and failures do not throw: callers check getError() or
 * type afterwards, where type ' ' marks a failed load.
 */
class DictFile(fileName: String) {

    // Page metadata
    var pageCount: Int = 0
    /**
     * Set only by loadPages when a 'b' file has a page after the first that carries a TITLE tag;
     * splitEntry is that page's first entry index and splitPage its page number.
     */
    var splitEntry: Int = 0
    var splitPage: Int = 0
    var hasSplit: Boolean = false

    // State
    var time: String? = null
    private var headword: String? = null
    var original: String? = null
    private var translation: String? = null
    private var highlight: String? = null
    private var part: String? = null
    private var extension: String? = null
    private var `extra`: String? = null


    /**
     * Parallel arrays of length pageCount: the page label (TITLE text followed by CHP text) and
     * the index of the page's first entry.
     */
    var pageTexts: Array<String?>? = null
    var pageIndexes: IntArray? = null
    /**
     * Set only by loadSrt and loadLrc on success; with it, loadEntry and release work on `lines`
     * even when type is 'b' or 'B'.
     */
    private var loaded: Boolean = false
    /**
     * One element per entry, holding tagged text that loadEntry reads back with
     * TextUtils2.extractTagValue.
     */
    var lines: Vector<String>? = null
    /**
     * Used by loadLrc: 2 from the start for a .lrc name, or after an "<AUDIO>" line; at 2,
     * bracketed times are parsed and untimed lines attach to the previous entry.
     */
    var lrcState: Int = 0
    /**
     * Pairs built by loadLrc in file order; null after loadSrt and when an LRC pass records no
     * time, so every lookup except getAudioPosition needs it non-null and non-empty.
     */
    var audioTimes: Vector<AudioTimeObject>? = null
    @JvmField
    var cursor: Int = 0
    var reserve: Int = 0

    // File descriptor state
    private var offset: Int = 0
    var spare: Int = 0
    var filePath: String = ""
    /**
     * ' ' after a failure, 'a' for an audio name, 'Z' after loadMbk or loadSrt, 'B' or 'b' after
     * loadLrc, otherwise the reader's format byte.
     */
    var type: Char = ' '
    private var title: String = ""
    var displayName: String = ""
    var prevNote: String = ""
    private var info: String = ""
    /**
     * Non-null only for a binary file that loaded; each text parser sets it to null, and readWord,
     * find and loadPages dereference it with !!.
     */
    var wareFile: DictFileReader? = null
    var recordCount: Int = 0
    private var error: String? = null
    /**
     * 16384-char scratch space that loadEntry and readEntry decode into; it is allocated only on
     * the binary path, so a longer field overflows it and lands in their catch blocks.
     */
    private var buffer: CharArray? = null
    var hasTimestamps: Boolean = false
    var isAudio: Boolean = false
    private var fromSrt = false

    var hasLoaded: Boolean = false
    var hasTiming = false
    private var pagesReady = false

    /**
     * Wrapping the branches in run lets each return@run skip the rest; a parser's error text is
     * kept in `error`, while a failed .mbk open leaves error null and type ' '.
     */
    init {
        run {
            val lower = fileName.lowercase()
            if (lower.endsWith(".txt") || lower.endsWith(".lrc")) {
                error = loadLrc(fileName)
                return@run
            }
            if (lower.endsWith(".srt")) {
                error = loadSrt(fileName)
                return@run
            }
            if (lower.endsWith(".mbk")) {
                loadMbk(fileName)
                return@run
            }
            // An audio name only records the path and sets type 'a'; no file is opened.
            if ((lower.endsWith(".mp3") || lower.endsWith(".amr")) ||
                (lower.endsWith(".wav") || lower.endsWith(".aac"))) {
                filePath = fileName
                displayName = fileName
                type = 'a'
                isAudio = true
                return@run
            }
            filePath = fileName
            wareFile = DictFileReader(fileName)
            // load returns null on success and a message on failure; the failure branch releases
            // the reader and resets type and recordCount so no half-opened state remains.
            val loadError = wareFile!!.load(true)
            if (loadError != null) {
                wareFile!!.release()
                wareFile = null
                type = ' '
                recordCount = 0
                error = loadError
                return@run
            }
            recordCount = wareFile!!.totalLength
            type = wareFile!!.format.toChar()

            val payload = wareFile!!.payload
            // The title is read as a UTF-16 string from payload offset 2 when the reader is
            // verified, or has no values, or the type is not one of b, B, W; otherwise it stays
            // empty.
            title = if (payload != null && (wareFile!!.verified || !wareFile!!.hasValues || type !in "bBW")) TextUtils2.readUtf16String(payload, 2) else ""

            try {
                // An OutOfMemoryError here is handled like a failed load: the reader is released,
                // a message is shown and the error text is kept.
                buffer = CharArray(16384)
            } catch (e: OutOfMemoryError) {
                buffer = null
                wareFile!!.release()
                wareFile = null
                type = ' '
                recordCount = 0
                MemoDict.showMessage("[mdo]")
                error = e.toString()
                return@run
            }

            hasTimestamps = false
            isAudio = false
            fromSrt = false

            val fmtType = type
            if (fmtType == 'B' || fmtType == 'b' || fmtType == 'W') {
                // Flag bit 0x20 marks timestamps and 0x40 marks audio; both are read only for the
                // B, b and W formats.
                if ((wareFile!!.flags.toInt() and 0x20) != 0) {
                    hasTimestamps = true
                }
                if ((wareFile!!.flags.toInt() and 0x40) != 0) {
                    isAudio = true
                }
                loadPages()
            }

            // Only the binary success path reaches this point.
            hasLoaded = true
            hasTiming = true
            pagesReady = true
            info = ""
        }
    }

    // Decodes the record byte at pos, masked by its distance from base.
    private fun decodeByte(base: Int, pos: Int): Int {
        val b = wareFile!!.buffer[pos].toInt()
        // The signed byte is made 0..255, XORed with its distance from base and with 0x69, then
        // masked to one byte, so equal plain bytes are stored differently at each position; at
        // distance 0, a stored 0x69 decodes to 0.
        return ((if (b < 0) b + 256 else b) xor (pos - base) xor 0x69) and 0xff
    }

    /**
     * Splits the file into blocks that end at a blank line, at end of file, or at a line
     * containing "<TITLE=" (that line is kept in its block); blocks with "<TIME=" become entries,
     * and all others, empty ones included, become chapters tagged with the index of the next
     * entry.
     */
    fun loadMbk(fileName: String) {
        lines = Vector()
        val chapters = Vector<String>()
        val fh = FileStore()
        val `in`: TextReader

        try {
            fh.openForRead(fileName)
            `in` = TextReader(fh.input!!, 1024)
        } catch (e: Exception) {
            fh.closeStreams()
            type = ' '
            return
        }

        var sb = StringBuffer()
        var entryCount = 0

        while (true) {
            val line = `in`.readLine()
            val flush: Boolean
            if (line != null && line.length != 0) {
                if (line.indexOf("<TITLE=") < 0) {
                    flush = false
                } else {
                    sb.append(line)
                    flush = true
                }
            } else {
                flush = true
            }

            if (flush) {
                val lineStr = sb.toString()

                // Each flush adds exactly one element, so two blank lines in a row add a chapter
                // with empty text.
                if (lineStr.indexOf("<TIME=") < 0) {
                    chapters.addElement(lineStr + "<IDX=" + entryCount + ">")
                } else {
                    lines!!.addElement(lineStr)
                    entryCount++
                }
                if (line != null) {
                    sb = StringBuffer()
                    continue
                }
                break
            }
            if (sb.length != 0) {
                sb.append("\n")
            }
            sb.append(line)
        }

        // Turns each single TIME value into a range ending at the next timed entry's time:
        // <TIME=1.0> followed by <TIME=2.5> becomes <TIME=1.0-2.5>; the last timed entry keeps its
        // single value.
        var previousIdx = -1
        for (i in 0 until lines!!.size) {
            val content = lines!!.elementAt(i)
            val time = TextUtils2.extractTagValue(content, "<TIME=>")
            if (time == null || time.length == 0) {
                continue
            }
            if (previousIdx >= 0) {
                val prevContent = lines!!.elementAt(previousIdx)
                val prevTime = TextUtils2.extractTagValue(prevContent, "<TIME=>")
                // part1 ends just after "<TIME=" and part2 starts at its closing ">", so only the
                // value between them is replaced.
                val startIdx = prevContent.indexOf("<TIME=") + 6
                val endMarkerIdx = prevContent.indexOf(">", startIdx)
                val part1 = prevContent.substring(0, startIdx)
                val part2 = prevContent.substring(endMarkerIdx, prevContent.length)
                val modified = "$part1$prevTime-$time$part2"
                lines!!.setElementAt(modified, previousIdx)
            }
            previousIdx = i
        }

        val lastLine = lines!!.lastOrNull() ?: ""
        // A trailing entry carrying an EOS tag is dropped before recordCount is taken from lines.
        if (TextUtils2.extractTagValue(lastLine, "<EOS=>") != null) {
            lines!!.removeElementAt(lines!!.size - 1)
        }

        pageCount = chapters.size
        pageTexts = arrayOfNulls(pageCount)
        pageIndexes = IntArray(pageCount)

        for (ci in 0 until pageCount) {
            val elem = chapters.elementAt(ci)
            val chpName = TextUtils2.extractTagValue(elem, "<CHP=>")
            val titleName = TextUtils2.extractTagValue(elem, "<TITLE=>")
            val idxStr = TextUtils2.extractTagValue(elem, "<IDX=>")
            // A missing or non-numeric IDX value gives page start 0.
            val idx = try { idxStr?.toInt() ?: 0 } catch (e: Exception) { 0 }

            var content = titleName ?: ""
            if (chpName != null) {
                content = content + chpName
            }
            pageTexts!![ci] = content
            pageIndexes!![ci] = idx
        }

        // Type 'Z' sends loadEntry and release to the in-memory lines. recordCount then holds the
        // entry count.
        type = 'Z'
        wareFile = null
        filePath = fileName
        recordCount = lines!!.size
        try {
            `in`.close()
            fh.closeStreams()
        } catch (e: Exception) {
            // ignore close errors
        }

        hasLoaded = true
        hasTiming = true
        hasTimestamps = true
        isAudio = true
        info = ""
    }

    /**
     * Runs a three-state parser on subtitle blocks and stores each as
     * "<TIME=start-end>\n<ORG>..</ORG>\n<TRL>..</TRL>", with commas in the times turned into dots;
     * fixTimeRanges then orders the entries and chains their end times.
     */
    fun loadSrt(fileName: String): String? {
        lines = Vector()
        val chapters = Vector<String>()
        val fh = FileStore()
        val `in`: TextReader

        try {
            fh.openForRead(fileName)
            `in` = TextReader(fh.input!!, 1024)
        } catch (e: Exception) {
            fh.closeStreams()
            type = ' '
            return "读取文件" + fileName + "错误!\n" + e
        }

        audioTimes = null
        var timeTag = ""

        try {
            var orgText = ""
            var trlText = ""
            var state = 0

            outer@ while (true) {
                val line = `in`.readLine()
                // At end of file a block still in state 2 is stored, because no blank line
                // followed it.
                if (line == null) {
                    if (state == 2) {
                        lines!!.addElement(timeTag + "\n<ORG>" + orgText + "</ORG>\n<TRL>" + trlText + "</TRL>")
                    }
                    fixTimeRanges(lines!!)

                    // loadSrt adds nothing to chapters, so this branch keeps pageCount 0 and the
                    // title falls back to the file's last path segment.
                    pageCount = chapters.size
                    if (pageCount > 0) {
                        pageTexts = arrayOfNulls(pageCount)
                        pageIndexes = IntArray(pageCount)

                        for (ci in 0 until pageCount) {
                            val elem = chapters.elementAt(ci)
                            val chpName = TextUtils2.extractTagValue(elem, "<CHP=>")
                            val titleName = TextUtils2.extractTagValue(elem, "<TITLE=>")
                            val lineNum = TextUtils2.extractTagValue(elem, "<IDX=>")
                            val lineInt = try { lineNum?.toInt() ?: 0 } catch (e: Exception) { 0 }

                            var content = titleName ?: ""
                            titleName?.let { title = it }
                            if (chpName != null) {
                                content = content + chpName
                            }
                            pageTexts!![ci] = content
                            pageIndexes!![ci] = lineInt
                        }
                    } else {
                        title = TextUtils2.lastPathSegment(fileName)
                    }

                    type = 'Z'
                    wareFile = null
                    filePath = fileName
                    recordCount = lines!!.size
                    break@outer
                }

                // State 0 skips index numbers and blank lines until a line with "-->" past
                // position 0; it sets state 1 and falls through to the second when on the same
                // line, so that line is parsed as the time line.
                when (state) {
                    0 -> {
                        if (line.length == 0) continue
                        val arrowPos = line.indexOf("-->")
                        if (arrowPos <= 0) continue
                        state = 1
                    }
                }

                when (state) {
                    1 -> {
                        val arrowPos = line.indexOf("-->")
                        // "00:00:01,000 --> 00:00:02,500" gives tMs "00:00:01.000", t2Ms
                        // "00:00:02.500" and the tag "<TIME=00:00:01.000-00:00:02.500>".
                        var tMs = line.substring(0, arrowPos).trim { it <= ' ' }
                        tMs = tMs.replace(',', '.')

                        val tStart = arrowPos + 3
                        var t2Ms = line.substring(tStart).trim { it <= ' ' }
                        t2Ms = t2Ms.replace(',', '.')

                        timeTag = "<TIME=$tMs-$t2Ms>"
                        orgText = ""
                        trlText = ""
                        state = 2
                    }
                    2 -> {
                        if (line.length == 0) {
                            lines!!.addElement(timeTag + "\n<ORG>" + orgText + "</ORG>\n<TRL>" + trlText + "</TRL>")
                            state = 0
                            continue
                        }
                        // Lines with CJK characters go to the translation and all others to the
                        // original, each ending in "\n", whatever their order in the block.
                        if (TextUtils2.containsCjk(line)) {
                            trlText = trlText + line + "\n"
                        } else {
                            orgText = orgText + line + "\n"
                        }
                    }
                }
            }
        } catch (e: OutOfMemoryError) {
            return "读取文件" + fileName + "时内存不够!\n" + e
        }

        try {
            `in`.close()
            fh.closeStreams()
        } catch (e: Exception) {
        }

        hasLoaded = true
        hasTiming = true
        hasTimestamps = true
        isAudio = true
        fromSrt = false
        loaded = true
        info = ""
        if (pageCount > 0) {
            pagesReady = true
        }
        return null
    }

    /**
     * Parses lines such as "[00:01.00]Hello"; at lrcState 2 a line with a time starts a new entry
     * and a line without one becomes a <TRL> on the previous entry, so "[00:01.00]Hello" then "你好"
     * yields "<ORG>Hello</ORG>\n<TRL>你好</TRL>".
     */
    fun loadLrc(fileName: String): String? {
        lines = Vector()
        val chapters = Vector<String>()
        val fh = FileStore()
        val `in`: TextReader

        try {
            fh.openForRead(fileName)
            `in` = TextReader(fh.input!!, 1024)
        } catch (e: Exception) {
            fh.closeStreams()
            type = ' '
            return "读取文件" + fileName + "错误!\n" + e
        }

        // The flag is true only for a .lrc name; it starts lrcState at 2 and turns on the
        // duplicate-time check below.
        val fromTxt = fileName.lowercase().endsWith(".lrc")
        if (fromTxt) {
            lrcState = 2
        }

        audioTimes = Vector()
        var lineIndex = 0

        try {
            while (true) {
                var line = `in`.readLine()
                if (line == null) break

                if (line.startsWith("<AUDIO>")) {
                    lrcState = 2
                } else {
                    var hasTimeInfo = false

                    if (lrcState == 2 && line.startsWith("[")) {
                        // Without a closing ']', the rest of the line is read as the time and the
                        // remaining text becomes empty.
                        var endIdx = line.indexOf("]", 1)
                        if (endIdx < 0) {
                            endIdx = line.length
                        }
                        val rawTime = line.substring(1, endIdx).trim { it <= ' ' }

                        if (rawTime.length > 0) {
                            // Brackets that do not start with a digit or lack ':' are metadata,
                            // never entries; only "ti:" is kept, as a chapter title pointing at
                            // the next entry.
                            if (rawTime.indexOf(":") < 0 || !rawTime[0].isDigit()) {
                                if (rawTime.startsWith("ti:")) {
                                    val chapterTitle = rawTime.substring(3)
                                    chapters.addElement("<TITLE=" + chapterTitle + "><IDX=" + lineIndex + ">")
                                }
                                continue
                            }

                            val timeMs = TextUtils2.parseTimeToMs(rawTime)

                            var isDup = false
                            // For .lrc names, a time equal to the last recorded one is not stored
                            // again, but its line still becomes an entry.
                            if (fromTxt && audioTimes!!.size > 0) {
                                if (timeMs == audioTimes!!.elementAt(audioTimes!!.size - 1).time) {
                                    isDup = true
                                }
                            }

                            if (!isDup) {
                                audioTimes!!.addElement(AudioTimeObject(timeMs, lineIndex))
                            }
                            line = line.substring(minOf(endIdx + 1, line.length))
                            hasTimeInfo = true
                        }
                    }

                    // TITLE and CHP prefixes record a chapter and keep the rest of the line as an
                    // entry; WORDLIST and LIST record one and drop the line.
                    if (line.startsWith("<TITLE>")) {
                        line = line.substring(7, line.length)
                        chapters.addElement("<TITLE=" + line + "><IDX=" + lineIndex + ">")
                    } else if (line.startsWith("<CHP>")) {
                        line = line.substring(5, line.length)
                        chapters.addElement("<CHP=" + line + "><IDX=" + lineIndex + ">")
                    } else if (line.startsWith("<WORDLIST>")) {
                        line = line.substring(10, line.length)
                        chapters.addElement("<TITLE=" + line + "><IDX=" + lineIndex + ">")
                        continue
                    } else if (line.startsWith("<LIST>")) {
                        line = line.substring(6, line.length)
                        chapters.addElement("<CHP=" + line + "><IDX=" + lineIndex + ">")
                        continue
                    }

                    // An empty line is stored as "\n", so it still counts as an entry.
                    if (line.length == 0) {
                        line = "\n"
                    }

                    if (hasTimeInfo || lrcState == 0) {
                        lines!!.addElement("<ORG>" + line + "</ORG>")
                        lineIndex++
                    } else {
                        // A translation line arriving before any entry is dropped.
                        val lastIdx = lines!!.size - 1
                        if (lastIdx >= 0) {
                            val prevEntry = lines!!.get(lastIdx)
                            lines!!.set(lastIdx, prevEntry + "\n<TRL>" + line + "</TRL>")
                            hasTimestamps = true
                        }
                    }
                }
            }

            pageCount = chapters.size
            if (pageCount > 0) {
                pageTexts = arrayOfNulls(pageCount)
                pageIndexes = IntArray(pageCount)

                for (ci in 0 until pageCount) {
                    val elem = chapters.elementAt(ci)
                    val chpName = TextUtils2.extractTagValue(elem, "<CHP=>")
                    val titleName = TextUtils2.extractTagValue(elem, "<TITLE=>")
                    val lineNum = TextUtils2.extractTagValue(elem, "<IDX=>")
                    val lineInt = try { lineNum?.toInt() ?: 0 } catch (e: Exception) { 0 }

                    // Each TITLE overwrites the file title, so the last one read wins.
                    titleName?.let { title = it }
                    var content = titleName ?: ""
                    if (chpName != null) {
                        content = content + chpName
                    }
                    pageTexts!![ci] = content
                    pageIndexes!![ci] = lineInt
                }
            } else {
                title = TextUtils2.lastPathSegment(fileName)
            }

            type = 'b'
            wareFile = null
            filePath = fileName
            recordCount = lines!!.size
        } catch (e: OutOfMemoryError) {
            return "读取文件" + fileName + "时内存不够!\n" + e
        }

        try {
            `in`.close()
            fh.closeStreams()
        } catch (e: Exception) {
        }

        hasLoaded = true
        // Timing is reported only when at least one translation line was attached.
        hasTiming = hasTimestamps
        isAudio = lrcState > 0
        type = if (isAudio) 'B' else 'b'
        fromSrt = true
        loaded = true
        info = ""
        if (pageCount > 0) {
            pagesReady = true
        }
        if (audioTimes!!.size == 0) {
            audioTimes = null
        }
        return null
    }

    /**
     * On the file path, a record is a run of fields, each one tag byte followed by masked
     * characters up to a zero; a character of 128 or more pairs with the next byte through
     * TextUtils2.charIndex. Tags 5 to 12 go to the fields and other tags are skipped. On the lines
     * path, an index at or past the end leaves every field null.
     */
    @Synchronized
    fun loadEntry(index: Int) {
        time = null
        headword = null
        original = null
        translation = null
        highlight = null
        part = null
        extension = null
        extra = null

        val shouldSeekFile = type != 'Z' && !loaded
        if (shouldSeekFile) {
            wareFile!!.seekRecord(index)

            val recordBase = wareFile!!.recordOffset
            // This local shadows the offset field, which the loop leaves untouched.
            var offset = wareFile!!.recordOffset
            try {
                while (true) {
                    val consumed = offset - wareFile!!.recordOffset
                    val totalLen = wareFile!!.recordLength
                    if (consumed >= totalLen) {
                        break
                    }

                    var next = offset + 1
                    val tag = decodeByte(recordBase, offset)

                    var p = 0
                    while (true) {
                        // offset moves past each decoded byte, so after the zero terminator it
                        // points at the next field's tag byte.
                        offset = next + 1
                        var ch = decodeByte(recordBase, next)
                        if (ch == 0) {
                            break
                        }
                        if (ch >= 128) {
                            ch = TextUtils2.charIndex(ch, decodeByte(recordBase, offset))
                            offset++
                        }
                        buffer!![p++] = ch.toChar()
                        next = offset
                    }
                    var s = String(buffer!!, 0, p)
                    when (tag) {
                        5 -> time = s
                        6 -> headword = s
                        7 -> {
                            // In 'b' files the original and translation get a two-space prefix.
                            if (type == 'b') { s = "  " + s }
                            original = s
                        }
                        8 -> {
                            if (type == 'b') { s = "  " + s }
                            translation = s
                        }
                        9 -> highlight = s
                        10 -> part = s
                        11 -> extension = s
                        12 -> `extra` = s
                        else -> {}
                    }
                }
            } catch (e: Exception) {
                // On a decoding failure, fields decoded so far are kept and the error goes to
                // MemoDict.logException.
                MemoDict.logException("rwi", e)
            }
        } else {
            if (index < lines!!.size) {
                val line = lines!!.elementAt(index)
                time = TextUtils2.extractTagValue(line, "<TIME=>")
                original = TextUtils2.extractTagValue(line, "<ORG>")
                translation = TextUtils2.extractTagValue(line, "<TRL>")
                extension = TextUtils2.extractTagValue(line, "<EXT>")
                highlight = TextUtils2.extractTagValue(line, "<HLT>")
            }
        }
    }

    /**
     * Both lookups go straight to the reader and throw a NullPointerException through !! when no
     * binary file is open.
     */
    @Synchronized
    fun readWord(index: Int): String = wareFile!!.readString(index)

    @Synchronized
    fun find(word: String): WordObject = wareFile!!.find(word)

    fun setOffset(value: Int) { offset = value }

    fun setInfo(value: String) { info = value }

    fun setCursor(value: Int) { cursor = value }

    fun setTitle(value: String) { title = value }

    /**
     * Works on the lines field: each entry's start is compared with the previous one's; one that
     * is not later is removed and the same index is checked again, otherwise the previous end
     * becomes this start, so [1.0-3.0] then [2.0-4.0] turns the first into [1.0-2.0]. Every line
     * must hold "<TIME=" followed by a '-'.
     */
    fun fixTimeRanges(lines: Vector<*>) {
        var i = 1
        while (i < this.lines!!.size) {
            val line = this.lines!!.elementAt(i)
            val startMarker = line.indexOf("<TIME=") + 6
            val endMarker = line.indexOf("-", startMarker)
            val startEnd = line.indexOf(">", endMarker + 1)
            val startTime = line.substring(startMarker, endMarker)

            val prevIdx = i - 1
            val prevLine = this.lines!!.elementAt(prevIdx)
            val prevStart = prevLine.indexOf("<TIME=") + 6
            val prevEnd = prevLine.indexOf("-", prevStart)
            val prevEndMarker = prevEnd + 1
            val prevEndTag = prevLine.indexOf(">", prevEndMarker)

            val prevStartTime = prevLine.substring(prevStart, prevEnd)

            if (TextUtils2.parseTimeMicros(startTime) <= TextUtils2.parseTimeMicros(prevStartTime)) {
                this.lines!!.removeElementAt(i)
                continue
            }
            val newLine = prevLine.substring(0, prevEndMarker) + startTime + prevLine.substring(prevEndTag)
            this.lines!!.setElementAt(newLine, prevIdx)
            i++
        }
    }

    /**
     * Removes tags, turning "br" (any case) into a newline and a tag containing the phonetic
     * marker into converted text, then decodes &gt;, &lt; and &amp;; "a<br>b &lt; c" becomes "a\nb
     * < c".
     */
    fun stripHtml(html: String): String {
        var sb = html

        // Remove <...> tags
        var i = 0
        while (i < sb.length) {
            val tagStart = sb.indexOf('<', i)
            if (tagStart < 0) break
            i = tagStart + 1
            val tagEnd = sb.indexOf('>', i)
            // An unclosed '<' cuts the string at that point.
            if (tagEnd < 0) {
                sb = sb.substring(0, tagStart)
                break
            }

            val tag = sb.substring(i, tagEnd)
            val tagLower = tag.lowercase()

            // Only an exact "br" matches, so "<br/>" is removed like any other tag.
            if (tagLower == "br") {
                sb = sb.substring(0, tagStart) + "\n" + sb.substring(tagEnd + 1, sb.length)
            } else if (tag.indexOf("Kingsoft Phonetic") >= 0) {
                val phonStart = tagEnd + 1
                // Text after this tag up to the next '<' is replaced by MemoDict.phoneticToIpa's
                // result. Without a later '<', the tag is dropped and scanning stops.
                val phonEnd = sb.indexOf('<', phonStart)
                if (phonEnd >= 0) {
                    val phon = sb.substring(phonStart, phonEnd)
                    val special = MemoDict.phoneticToIpa(phon)
                    sb = sb.substring(0, tagStart) + special + sb.substring(phonEnd, sb.length)
                    i = tagStart + special.length - 1
                } else {
                    sb = sb.substring(0, tagStart) + sb.substring(phonStart, sb.length)
                    break
                }
            } else {
                // Scanning resumes at tagStart because the text after the removed tag now starts
                // there.
                sb = sb.substring(0, tagStart) + sb.substring(tagEnd + 1, sb.length)
                i = tagStart
            }
        }

        // Decode &...; entities
        i = 0
        while (i < sb.length) {
            val ampPos = sb.indexOf('&', i)
            if (ampPos < 0) break
            i = ampPos + 1
            val semiPos = sb.indexOf(';', i)
            // An '&' with no later ';' ends decoding.
            if (semiPos < 0) break
            val entity = sb.substring(i, semiPos)
            // Only gt, lt and amp are decoded; other entities stay as they are. i stays just past
            // the replaced character, so "&amp;lt;" becomes "&lt;" and is not decoded twice.
            when (entity) {
                "gt" -> {
                    sb = sb.substring(0, ampPos) + ">" + sb.substring(semiPos + 1, sb.length)
                }
                "lt" -> {
                    sb = sb.substring(0, ampPos) + "<" + sb.substring(semiPos + 1, sb.length)
                }
                "amp" -> {
                    sb = sb.substring(0, ampPos) + "&" + sb.substring(semiPos + 1, sb.length)
                }
                else -> {
                    i = semiPos + 1
                }
            }
        }

        return sb
    }

    /**
     * Page arrays are always dropped; the binary path releases the reader and buffer, the text
     * path drops lines, and loadEntry cannot run after either.
     */
    fun release() {
        pageTexts = null
        pageIndexes = null
        if (type != 'Z' && !loaded) {
            wareFile?.release()
            buffer = null
        } else {
            lines = null
        }
    }

    fun getOffset(): Int = offset

    fun getInfo(): String = info

    fun getTotalCount(): Int {
        // A 'b' file split by loadPages counts entries only up to splitEntry, the first entry
        // of the later titled page.
        if (type == 'b' && hasLoaded && hasTimestamps && hasSplit) {
            return splitEntry
        }
        return recordCount
    }

    fun isPagesReady(): Boolean = pagesReady

    /**
     * With reader extras, the first page whose extraOffsets value exceeds timeMs, or is zero,
     * limits the scan to that page's keyOffsets range; with no such page the scan is skipped and
     * entries - 1 is returned. Otherwise every entry is loaded in turn, leaving the fields holding
     * the last one checked.
     */
    fun findEntryByTime(timeMs: Int): Int {
        var entries = recordCount
        var i = 0

        if (wareFile != null && wareFile!!.hasExtras) {
            println()
            val extraCount = wareFile!!.pageCount
            var pageIdx = -1
            for (j in 0 until extraCount) {
                if (pageIdx < 0) {
                    if (timeMs < wareFile!!.extraOffsets[j] || wareFile!!.extraOffsets[j] == 0) {
                        pageIdx = j
                    }
                }
            }

            if (pageIdx == -1) {
                entries = recordCount - 1
                i = entries
            } else {
                if (pageIdx != 0) {
                    i = wareFile!!.keyOffsets[pageIdx - 1]
                }
                entries = wareFile!!.keyOffsets[pageIdx]
            }
        }

        while (i < entries) {
            loadEntry(i)
            if (time != null) {
                val timeRange = time!!
                // A time without '-' gives lo -1, so the whole value is compared as the range end.
                val lo = timeRange.indexOf("-", 0)
                val hi = timeRange.substring(lo + 1, timeRange.length)
                val targetMs = TextUtils2.parseTimeToMs(hi)
                // Returns the first entry whose range ends after timeMs; when none does, entries -
                // 1.
                if (timeMs < targetMs) {
                    return i
                }
            }
            i++
        }
        return entries - 1
    }

    /**
     * Returns the id of the element before the first one whose time exceeds timeMs, the first id
     * if that is element 0, or the last id if none does: times [0, 5000, 9000] with 6000 give
     * element 1's id.
     */
    fun getTimeAt(timeMs: Long): Int {
        var idx = audioTimes!!.size - 1
        for (i in 0 until audioTimes!!.size) {
            val elem = audioTimes!!.elementAt(i)
            if (timeMs < elem.time) {
                idx = if (i == 0) 0 else i - 1
                break
            }
        }
        return audioTimes!!.elementAt(idx).id
    }

    /**
     * Returns one less than the first id above timeTag, or lines.size - 1 past the last: ids [0,
     * 3, 7] with 4 give 6.
     */
    fun getLastIndexAtTime(timeTag: Int): Int {
        var lastPlayed = -1
        for (i in 0 until audioTimes!!.size) {
            val elem = audioTimes!!.elementAt(i)
            if (timeTag < elem.id) {
                lastPlayed = i
                break
            }
        }
        val pos = if (lastPlayed >= 0) {
            audioTimes!!.elementAt(lastPlayed).id
        } else {
            lines!!.size
        }
        return pos - 1
    }

    /**
     * Returns the time of the first element whose id exceeds timeTag, or -1 when there is none or
     * audioTimes is null.
     */
    fun getAudioPosition(timeTag: Int): Int {
        if (audioTimes != null) {
            for (i in 0 until audioTimes!!.size) {
                val elem = audioTimes!!.elementAt(i)
                val pos = elem.time
                if (timeTag < elem.id) {
                    return pos
                }
            }
        }
        return -1
    }

    /**
     * Returns the id two elements before the first id above timeTag, clamped to element 0, or the
     * second-to-last id if none is above: ids [0, 3, 7, 10] with 8 give 3.
     */
    fun getPrevTime(timeTag: Int): Int {
        var prevIdx = audioTimes!!.size - 2
        if (prevIdx < 0) {
            prevIdx = 0
        }
        for (i in 0 until audioTimes!!.size) {
            val elem = audioTimes!!.elementAt(i)
            if (timeTag < elem.id) {
                prevIdx = if (i >= 2) i - 2 else 0
                break
            }
        }
        return audioTimes!!.elementAt(prevIdx).id
    }

    /**
     * Returns the first id above timeTag, or the last id: ids [0, 3, 7, 10] with 8 give 10.
     */
    fun getEndTime(timeTag: Int): Int {
        var i = audioTimes!!.size - 1
        for (index in 0 until audioTimes!!.size) {
            val elem = audioTimes!!.elementAt(index)
            if (timeTag < elem.id) {
                i = index
                break
            }
        }
        return audioTimes!!.elementAt(i).id
    }

    /**
     * Returns the id just before the first id above timeTag, the first id when element 0 is
     * already above, or the last id: ids [0, 3, 7, 10] with 8 give 7.
     */
    fun getStartTimeAt(timeTag: Int): Int {
        var idx = audioTimes!!.size - 1
        for (i in 0 until audioTimes!!.size) {
            val elem = audioTimes!!.elementAt(i)
            if (timeTag < elem.id) {
                idx = if (i == 0) 0 else i - 1
                break
            }
        }
        return audioTimes!!.elementAt(idx).id
    }

    /**
     * An exact id match returns that element's time; otherwise the time of the element before the
     * first larger id, with element 0 standing in for itself, and 0 when timeTag is past every id.
     */
    fun getEntryIndexForTime(timeTag: Int): Int {
        for (i in 0 until audioTimes!!.size) {
            val elem = audioTimes!!.elementAt(i)
            if (timeTag == elem.id) {
                return elem.time
            }
            if (timeTag < elem.id) {
                val idx = if (i > 0) i - 1 else i
                return audioTimes!!.elementAt(idx).time
            }
        }
        return 0
    }

    fun getCursor(): Int = cursor

    fun getExtension(): String? = extension

    fun getHeadword(): String? = headword

    fun getHighlight(): String? = highlight

    fun getTranslation(): String? = translation

    fun getError(): String? = error

    /**
     * Returns splitEntry only for a 'b' file that is not marked loaded and has timestamps and a
     * split; all other cases give 0.
     */
    fun getExtraCount(): Int {
        if (type == 'b' && !hasLoaded && hasTimestamps && hasSplit) {
            return splitEntry
        }
        return 0
    }

    fun getTitle(): String = title

    /**
     * Type 'J' in English mode is served from WordPageController's map without touching the
     * reader. Otherwise the record is read unmasked as three zero-terminated runs laid out one
     * after another in buffer: word [0, count), phonetic [count, o) and definition [o, t). Any
     * exception clears all three.
     */
    @Synchronized
    fun readEntry(fOffset: Int): WordObject {
        if (type == 'J') {
            if (WordPageController.isEnglishMode()) {
                val results = WordPageController.wordMap
                val key = WordPageController.indexNames[fOffset]
                return results[key]!! as WordObject
            }
        }

        wareFile!!.seekRecord(fOffset)

        var index: Int = wareFile!!.recordOffset

        var word = ""
        var phonetic = ""
        var definition = ""
        try {
            var count = 0

            // With encoding below 2 no word is read, count stays 0 and the phonetic starts at the
            // record's first byte.
            if (wareFile!!.encoding >= 2) {
                while (true) {
                    var ch = wareFile!!.buffer[index++].toInt()
                    if (ch == 0) {
                        break
                    }
                    if (ch < 0) {
                        ch += 256
                        ch = TextUtils2.charIndex(ch, wareFile!!.buffer[index++].toInt())
                    }
                    buffer!![count++] = ch.toChar()
                }
            }

            word = String(buffer!!, 0, count)
            var o = count

            while (true) {
                var ch = wareFile!!.buffer[index++].toInt()
                if (ch == 0) {
                    phonetic = String(buffer!!, count, o - count)
                    var t = o
                    while (true) {
                        ch = wareFile!!.buffer[index++].toInt()
                        if (ch == 0) {
                            definition = String(buffer!!, o, t - o)
                            // Flag bit 0x10 marks an HTML definition, which stripHtml turns into
                            // plain text.
                            if ((wareFile!!.flags.toInt() and 0x10) == 16) {
                                definition = stripHtml(definition)
                            }
                            break
                        }
                        if (ch > 0) {
                            buffer!![t++] = ch.toChar()
                            continue
                        }
                        // Definition bytes use their own two-byte form: (first - 128 + 32) shl 8
                        // plus the unsigned second byte; 0x87,0x10 gives 0x2710, which the range
                        // below moves to 0x10, while 0xC7,0x00 gives 0x6700, left as it is.
                        ch += 256
                        val second = wareFile!!.buffer[index++].toInt()
                        val combined = if (second < 0) second + 256 else second
                        ch -= 128
                        ch = ((ch + 32) shl 8) + combined
                        if (ch >= 0x2700 && ch < 0x3000) {
                            ch -= 0x2700
                        } else if (ch >= 0x3400 && ch < 0x4E00) {
                            ch -= 0x3400
                            ch += 0xe700
                        }
                        buffer!![t++] = ch.toChar()
                    }
                    break
                }
                if (ch < 0) {
                    ch += 256
                    ch = TextUtils2.charIndex(ch, wareFile!!.buffer[index++].toInt())
                }
                buffer!![o++] = ch.toChar()
            }
        } catch (e: Exception) {
            MemoDict.logException("rl", e)
            word = ""
            phonetic = ""
            definition = ""
        }

        val entry = WordObject()
        entry.index = fOffset
        entry.word = word
        entry.setPhonetic(phonetic)
        entry.definition = definition
        // A definition starting with this fixed prefix is parsed further by
        // WordObject.parseDefinition.
        if (definition.startsWith("\u89E3\u91CA:")) {
            entry.parseDefinition(definition)
        }

        // Inserts a space between a CJK character and a following lowercase word ending in '.', so
        // "中adj." becomes "中 adj.".
        if (type == 'J') {
            entry.definition = entry.definition.replace(
                Regex("([\\u2E80-\\u9FFF])([a-z]+\\.)"), "$1 $2")
        }

        return entry
    }

    /**
     * Does nothing unless the reader is verified. With values, reads a little-endian page count at
     * payload offset 34 and that many UTF-16 tag strings from offset 36; without values, makes one
     * page labelled with the file title, starting at entry 0.
     */
    @Synchronized
    fun loadPages() {
        val reader = wareFile!!
        if (!reader.verified) return

        splitPage = 0
        splitEntry = 0
        hasSplit = false

        if (reader.hasValues) {
            val payload = reader.payload
            pageCount = TextUtils2.readShortLE(payload, 34)
            pageTexts = arrayOfNulls(pageCount)
            pageIndexes = IntArray(pageCount)

            var offset = 36

            for (i in 0 until pageCount) {
                val per = wareFile!!.payload
                val tag = TextUtils2.readUtf16String(per, offset)
                // Each string advances the offset by two bytes per char plus a two-byte
                // terminator, so a 10-char tag moves it by 22.
                offset += (tag.length shl 1) + 2

                val chp = TextUtils2.extractTagValue(tag, "<CHP=>")
                val title = TextUtils2.extractTagValue(tag, "<TITLE=>")
                val idxStr = TextUtils2.extractTagValue(tag, "<IDX=>")
                val idx = try { idxStr?.toInt() ?: 0 } catch (e: Exception) { 0 }

                var content: String
                if (title != null) {
                    // In a 'b' file, a TITLE on any page after the first marks the split; the last
                    // such page wins.
                    if (i > 0 && type == 'b') {
                        splitPage = i
                        splitEntry = idx
                        hasSplit = true
                    }
                    content = title
                } else {
                    content = ""
                }
                if (chp != null) {
                    content = content + chp
                }

                pageTexts!![i] = content
                pageIndexes!![i] = idx
            }
        } else {
            pageCount = 1
            pageTexts = arrayOfNulls(1)
            pageIndexes = IntArray(1)
            pageTexts!![0] = title
            pageIndexes!![0] = 0
        }
    }
}
