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
    var count: Int = 0
    @JvmField
    var pageSize: Int = 0
    @JvmField
    var pageCount: Int = 0
    @JvmField
    var position: Int = 0
    @JvmField
    var flagged: Int = 0
    @JvmField
    var pick: Int = 0
    @JvmField
    var mode: Byte = 0
    @JvmField
    var seed: Int = 0
    fun loadFrom(pb: SessionDeck) {
        title = pb.gradeName()
        subtitle = pb.getTitle()
        count = pb.getCount()
        pageSize = pb.getPageSize()
        pageCount = pb.getPageCount()
        position = pb.getPosition()
        flagged = pb.getFlagged()
        pick = pb.getPick()
        mode = pb.getMode()
        seed = pb.getSeed()
        // With a page size of 1 and one page, the label is 1-based, e.g. position 4 of 20 gives
        // "5/20". Otherwise it counts items left in the current group, including this one.
        if (pageSize == 1 && pageCount == 1) {
            label = "${position + 1}/${count}"
        } else {
            val p0 = pb.pageOf(position)
            val p1 = pb.startOf(p0)
            // With startOf = 10 and position = 12, p2 is 3. With a size of 8, the label shows 8 -
            // 3 + 1 = 6.
            val p2 = position - p1 + 1
            val p3 = pb.sizeOf(p0)
            label = "${pb.pageLabel(p0)}  ${(p3 - p2 + 1)}"
        }
    }
}
