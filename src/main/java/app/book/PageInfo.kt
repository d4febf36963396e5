package app.book

import com.evnetor.memodict.SessionDeck

/**
 * Snapshot of a SessionDeck's counters plus a display label, filled by loadFrom.
 */
class PageInfo {
    @JvmField
    var title: String = ""
    @JvmField
    var subtitle: String = ""
    @JvmField
    var label: String = ""
    @JvmField
    var pageCount: Int = 0
    @JvmField
    var chapterCount: Int = 0
    @JvmField
    var sectionCount: Int = 0
    @JvmField
    var pageIndex: Int = 0
    @JvmField
    var wordCount: Int = 0
    @JvmField
    var charCount: Int = 0
    @JvmField
    var kind: Byte = 0
    @JvmField
    var level: Int = 0
    fun loadFrom(pb: SessionDeck) {
        title = pb.gradeName()
        subtitle = pb.getTitle()
        pageCount = pb.getCount()
        chapterCount = pb.getPageSize()
        sectionCount = pb.getPageCount()
        pageIndex = pb.getPosition()
        wordCount = pb.getFlagged()
        charCount = pb.getPick()
        kind = pb.getMode()
        level = pb.getSeed()
        // With one chapter and one section, the label is 1-based, e.g. pageIndex 4 of 20 gives
        // "5/20". Otherwise it counts items left in the current group, including this one.
        if (chapterCount == 1 && sectionCount == 1) {
            label = "${pageIndex + 1}/${pageCount}"
        } else {
            val p0 = pb.pageOf(pageIndex)
            val p1 = pb.startOf(p0)
            // With startOf = 10 and pageIndex = 12, p2 is 3. With a size of 8, the label shows 8 -
            // 3 + 1 = 6.
            val p2 = pageIndex - p1 + 1
            val p3 = pb.sizeOf(p0)
            label = "${pb.pageLabel(p0)}  ${(p3 - p2 + 1)}"
        }
    }
}
