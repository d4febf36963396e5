/*
 * Holds one study session's word list. load builds it either from a bundled bitmap that selects
 * entries of the current dictionary, or from a list file opened as DictFile. prepare then scores
 * every word, counts flagged ones, and builds the visiting order: forward, reversed, or shuffled
 * with a fixed seed. The remaining methods map list positions to pages and read each word's mark
 * bits, where 0x80 is the flag and bits 3–6 the level. restore reapplies saved PageInfo state and
 * must be followed by prepare.
 */
package com.evnetor.memodict

import app.book.PageInfo
import app.book.TextUtils2
import java.util.Random
import kotlin.math.abs

class SessionDeck {
    private var count: Int = 0
    private var pageCount: Int = 0
    var source: DictFile? = null
    private val pending: MutableList<Int> = ArrayList()
    /**
     * Filled by prepare: slots 0–4 count words with that score, and slot 5 counts every other
     * score.
     */
    private val gradeCounts: IntArray = IntArray(6) { 0 }
    private val levelTotals: IntArray = IntArray(6) { 0 }
    private var flagged: Int = 0
    private var title: String = ""
    private var score: Int = 0
    private var pageSize: Int = 50
    /**
     * order[n] is the list position visited n-th; it stays null until prepare runs, which keeps
     * isReady at 0.
     */
    private var order: IntArray? = null
    private var position: Int = 0
    private var mode: Byte = 0
    private var seed: Int = 0
    /**
     * List position of a randomly chosen flagged word; -1 when none are flagged.
     */
    private var pick: Int = 0
    private var bytes: ByteArray? = null
    /**
     * For resource lists only: the dictionary record number of each list position.
     */
    private var indexes: IntArray? = null
    private var textFile: Boolean = false
    /**
     * True when pages are fixed chunks of pageSize; false when the source file supplies its own
     * page starts.
     */
    private var paged: Boolean = false

    /**
     * The number of words ready to learn: 0 until a list is loaded and prepared.
     */
    fun isReady(): Int {
        return if (this.order == null) 0 else this.count
    }

    fun getFlagged(): Int {
        return this.flagged
    }

    /**
     * With no source open, the word comes from the current dictionary through indexes. A file with
     * preloaded lines has 5 leading and 6 trailing characters cut from each line. Any other file
     * has the entry loaded and its original text used.
     */
    fun readItem(i: Int): String {
        val q = this.source
        if (q == null) {
            return WordPageController.currentDict!!.readWord(this.indexes!![i])
        }
        if (q.lines != null) {
            val line = q.lines!!.elementAt(i)
            return WordPageController.normalizeWord(line.substring(5, line.length - 6))
        }
        q.loadEntry(i)
        return WordPageController.normalizeWord(q.original)
    }

    /**
     * Returns -1 for a null name or a file DictFile gives type ' ', otherwise 0.
     */
    fun load(fileName: String?): Int {
        if (fileName == null) {
            return -1
        }
        if (fileName.startsWith("res:")) {
            val q = this.source
            if (q != null) {
                q.release()
                this.source = null
            }
            // Four header bytes plus one bit per dictionary record, rounded up: 1000 records give
            // 125 + 4 = 129 bytes, 1001 give 130.
            val bm = ByteArray((WordPageController.currentDict!!.recordCount + 7 shr 3) + 4)
            val ri = MemoDict.getResourceStream("/raw/" + fileName.substring(4))
            try {
                var got = 0
                // Reads until the buffer is full or the stream ends; a short stream leaves the
                // rest of the bitmap zero.
                while (got < bm.size) { val r = ri.read(bm, got, bm.size - got); if (r <= 0) break; got += r }
                ri.close()
            } catch (e: Exception) {
                MemoDict.logException("rl", e)
            }
            // after the 4-byte header, each set bit marks a dictionary entry that belongs to the list
            var cnt = TextUtils2.readShortLE(bm, 2)
            this.count = cnt
            val ls = IntArray(cnt)
            this.indexes = ls
            // Record k is bit k%8 of byte 4 + k/8, so record 10 is bit value 4 of bm[5].
            var mk = 1
            var pos = 4
            cnt = 0
            for (k in 0 until WordPageController.currentDict!!.recordCount) {
                if (0 != (bm[pos].toInt() and mk)) {
                    ls[cnt++] = k
                }
                if (mk == 128) {
                    mk = 1
                    pos++
                } else mk = mk shl 1
            }
            this.paged = true
            this.textFile = false
        } else {
            this.source = DictFile(fileName)
            if (this.source!!.type == ' ') {
                this.source = null
                return -1
            }
            WordPageController.onListLoaded()
            this.count = this.source!!.recordCount
            // A file with at most one page is split into fixed-size pages by prepare. Otherwise
            // the session's page count is one less than the file's, and pages are looked up by
            // 1-based number.
            if (this.source!!.pageCount <= 1) {
                this.paged = true
            } else {
                this.paged = false
                this.pageCount = this.source!!.pageCount - 1
            }
            if (fileName.lowercase().endsWith(".txt")) {
                this.textFile = true
                this.source!!.setTitle(this.source!!.getTitle().substring(0, this.source!!.getTitle().length - 4))
            } else this.textFile = false
        }
        return 0
    }

    fun setPageSize(i: Int) {
        this.pageSize = i
    }

    fun setMode(mode: Byte) {
        this.mode = mode
    }

    fun setSeed(seed: Int) {
        this.seed = seed
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setPosition(i: Int) {
        this.position = i
    }

    fun restore(wlo: PageInfo) {
        this.title = wlo.subtitle
        this.count = wlo.count
        this.pageSize = wlo.pageSize
        this.pageCount = wlo.pageCount
        this.position = wlo.position
        this.flagged = wlo.flagged
        this.pick = wlo.pick
        this.mode = wlo.mode
        this.seed = wlo.seed
    }

    fun setPick(pick: Int) {
        this.pick = pick
    }

    fun setFlagged(flagged: Int) {
        this.flagged = flagged
    }

    /**
     * Acts only when bit 0x80 is set, and keeps flagged from dropping below zero. The flag bit is
     * always cleared. Bits 3–6 are also dropped when the low three bits are 0 or at least 5, so
     * 0x8A becomes 0x0A while 0x8D becomes 5.
     */
    fun unmark(pos: Int) {
        val original = readItem(pos)
        val level = MemoDict.getMark(original)
        if (0 != (level and 0x080)) {
            var mark2 = level and 0x07F
            val mark3 = mark2 and 0x07
            if (mark3 == 0 || mark3 >= 5) mark2 = mark3
            flagged--
            if (0 >= flagged) this.flagged = 0
            MemoDict.setMark(original, mark2)
        }
    }

    fun close() {
        val q = this.source
        if (q != null) {
            q.release()
            this.source = null
        }
    }

    /**
     * Needs count set by load or restore. It resets pick, score and flagged, then recomputes
     * gradeCounts, order and pick.
     */
    fun prepare() {
        if (this.pageSize == 0) this.pageSize = 50
        val ls = IntArray(this.count)
        for (k in 0..5) this.gradeCounts[k] = 0
        this.pick = -1
        this.score = 0
        this.flagged = 0
        // Score adds 2 per point for scores 1–4 and 10 for anything else nonzero, so scores 0, 3
        // and 7 give 16. Mode 1 fills order backwards, so 4 words give 3,2,1,0.
        for (k in 0 until this.count) {
            val original = readItem(k)
            val s = MemoDict.getScore(original)
            when (s) {
                0 -> gradeCounts[0]++
                1 -> {
                    this.gradeCounts[1]++
                    this.score += 2
                }
                2 -> {
                    this.gradeCounts[2]++
                    this.score += 4
                }
                3 -> {
                    this.gradeCounts[3]++
                    this.score += 6
                }
                4 -> {
                    this.gradeCounts[4]++
                    this.score += 8
                }
                else -> {
                    this.gradeCounts[5]++
                    this.score += 10
                }
            }
            if (0 != (MemoDict.getMark(original) and 0x080)) this.flagged++
            if (this.mode.toInt() == 1) ls[this.count - k - 1] = k
            else ls[k] = k
        }
        // Rounds up: 120 words at 50 per page give 3 pages.
        if (this.paged) this.pageCount = (this.count + this.pageSize - 1) / this.pageSize
        // mode 2 shuffles the whole deck, mode 3 shuffles within each page
        if (this.mode.toInt() == 2) {
            // A fixed seed repeats the same shuffle for the same count, so a restored session gets
            // its previous order back.
            val rn = Random(this.seed.toLong())
            for (j in 0 until this.count) {
                // Taking the remainder before abs keeps the index within 0 until count, even for
                // Int.MIN_VALUE.
                var index = rn.nextInt()
                index %= this.count
                index = abs(index)
                val tmp = ls[j]
                ls[j] = ls[index]
                ls[index] = tmp
            }
        } else if (this.mode.toInt() == 3) {
            val rn = Random(this.seed.toLong())
            var j = 0
            while (j < this.count) {
                // The last page may be shorter: 120 words at 50 per page shuffle blocks of 50, 50
                // and 20, and swaps stay inside each block.
                var cnt2 = this.pageSize
                if (j + this.pageSize > this.count) cnt2 = this.count - j
                for (k in j until j + cnt2) {
                    var index = rn.nextInt()
                    index %= cnt2
                    index = abs(index)
                    val tmp = ls[k]
                    ls[k] = ls[index + j]
                    ls[j + index] = tmp
                }
                j += this.pageSize
            }
        }
        this.order = ls
        this.pick = pickRandom()
    }

    /**
     * Tallies words by their 4-bit level; level 0 is skipped, so cs[0] stays 0.
     */
    fun levelCounts(): IntArray {
        val cs = IntArray(16)
        for (i in 0..15) cs[i] = 0
        for (k in 0 until this.count) {
            val level = levelOf(k)
            if (level != 0) cs[level]++
        }
        return cs
    }

    fun getCount(): Int {
        return this.count
    }

    fun levelOf(i: Int): Int {
        return (MemoDict.getMark(readItem(i)) shr 3) and 0x0F
    }

    fun scoreOf(i: Int): Int {
        return MemoDict.getScore(readItem(i))
    }

    /**
     * Page i is 1-based. In a paged deck it starts at (i-1)*pageSize, so page 3 at size 50 starts
     * at 100; otherwise the file's page table gives the start.
     */
    fun startOf(i: Int): Int {
        var v = 0
        if (this.paged) v = (i - 1) * this.pageSize
        else v = this.source!!.pageIndexes!![i]
        return v
    }

    /**
     * Paged decks give 1 + i/pageSize, so position 120 at size 50 is page 3. Otherwise the file's
     * page starts are scanned from the last down to 1, and page 1 is the fallback.
     */
    fun pageOf(i: Int): Int {
        if (this.paged) {
            if (this.pageSize == 1) return 1
            else return 1 + (i / this.pageSize)
        } else {
            var k = this.pageCount
            while (k > 0) {
                if (i >= this.source!!.pageIndexes!![k]) return k
                k--
            }
            return 1
        }
    }

    fun pageLabel(pg: Int): String {
        val label: String
        if (this.paged) label = "List " + pg
        else label = this.source!!.pageTexts!![pg]!!
        return label
    }

    fun getPageCount(): Int {
        return this.pageCount
    }

    fun getOrder(): IntArray? {
        return this.order
    }

    fun getPageSize(): Int {
        return this.pageSize
    }

    /**
     * Without a source, the last page gets the remainder: 120 words at size 50 leave 20 for page
     * 3. With a source, a page's size is the gap to the next start, or to count for the last page.
     */
    fun sizeOf(i: Int): Int {
        val v: Int
        if (this.source == null) {
            var last = if (i == this.pageCount) count - (i - 1) * this.pageSize else this.pageSize
            v = last
        } else v = if (i < this.pageCount) startOf(i + 1) - startOf(i) else this.count - startOf(i)
        return v
    }

    fun isPaged(): Boolean {
        return paged
    }

    fun getMode(): Byte {
        return mode
    }

    fun getSeed(): Int {
        return seed
    }

    fun getGradeCounts(): IntArray {
        return gradeCounts
    }

    fun getTitle(): String {
        return title
    }

    fun getIndexes(): IntArray? {
        return indexes
    }

    fun getBytes(): ByteArray? {
        return bytes
    }

    fun getPosition(): Int {
        return position
    }

    /**
     * For resource lists, the title text after the first 'g' is parsed and matched against
     * MemoDict.gradeCodes. No match gives an empty string, and a non-numeric tail throws.
     */
    fun gradeName(): String {
        val g1: String
        if (this.source == null) {
            val gs = this.title.substring(this.title.indexOf('g') + 1)
            val grade = gs.toInt()
            var gl = ""
            for (i in MemoDict.gradeCodes.indices)
                if (grade == MemoDict.gradeCodes[i]) {
                    gl = MemoDict.gradeNames[i]
                    break
                }
            g1 = gl
        } else g1 = this.source!!.getTitle()
        return g1
    }

    /**
     * Picks the seq-th flagged word in list order. It returns -1 when nothing is flagged, and
     * count when the scan finds fewer flagged words than the flagged field holds.
     */
    fun pickRandom(): Int {
        if (this.flagged == 0) return -1
        var pk = this.count
        var seq = abs(MemoDict.random.nextInt()) % this.flagged
        for (k in 0 until this.count) if (flagOf(k) != 0) {
            if (seq == 0) {
                pk = k
                break
            } else seq--
        }
        return pk
    }

    /**
     * Returns 128 for a flagged word and 0 otherwise.
     */
    fun flagOf(i: Int): Int {
        return MemoDict.getMark(readItem(i)) and 0x080
    }

    fun getPick(): Int {
        return pick
    }
}
