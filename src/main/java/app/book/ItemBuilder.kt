/*
 * Builds a list of rows in order, each a ListItem with a numeric type and an attribute map, while
 * keeping a name-to-position index for lookups. Each add method fills a fresh map and hands the
 * item to addItem, which appends it and records its index. setAttribute and setLongClickable then
 * adjust whatever row was added last, so they must follow an add. The getters find a row by name
 * and cast one attribute, so they work only for names and row kinds that were actually added.
 */
package app.book

import com.evnetor.memodict.DisplayUtil

class ItemBuilder(
    val type: Int,
    val name: String? = null,
    val level: Int = 0,
) {
    val items: MutableList<ListItem> = ArrayList()
    /**
     * Maps a non-empty name to its row index; a repeated name keeps only the latest row's index,
     * and unnamed rows are never indexed.
     */
    private val indexByName = HashMap<String, Int>()
    /**
     * Unset until attachListener runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: ((Map<String, Any>) -> Unit)
    val records: MutableList<Map<String, Any>> = ArrayList()

    fun addTitle(name: String, title: String) {
        val item = ListItem(name, 10)
        val m = mutableMapOf<String, Any>(
           ("title" to title)
        )
        item.attributes = m
        addItem(item)
    }

    fun addSelector(name: String, title: String, selected: Int) {
        // Shares type 10 with addTitle; only the extra "selected" key tells the two apart, and
        // getSelected reads it.
        val item = ListItem(name, 10)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("selected" to selected)
        )
        item.attributes = m
        addItem(item)
    }

    fun addSubtitled(name: String, title: String, subtitle: String) {
        val item = ListItem(name, 11)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("subtitle" to subtitle)
        )
        item.attributes = m
        addItem(item)
    }

    fun addIconTitle(name: String, icon: String, title: String) {
        val item = ListItem(name, 12)
        val m = mutableMapOf<String, Any>(
           ("icon" to icon),
           ("title" to title)
        )
        item.attributes = m
        addItem(item)
    }

    fun addIconTitleHeight(name: String, icon: String, title: String, heightDp: Int) {
        val item = ListItem(name, 12)
        val m = mutableMapOf<String, Any>(
            ("icon" to icon),
            ("title" to title),
            ("height" to heightDp)
        )
        item.attributes = m
        addItem(item)
    }

    fun addRemovableIcon(name: String, icon: String, title: String, removable: Boolean) {
        val item = ListItem(name, 12)
        // When removable is false the "removable" key is left out rather than stored as false, so
        // the map then has no such entry at all.
        val m = if (removable) mutableMapOf<String, Any>(
            ("icon" to icon),
            ("title" to title),
            ("removable" to true)
        ) else mutableMapOf<String, Any>(("icon" to icon), ("title" to title))
        item.attributes = m
        addItem(item)
    }

    fun addSpacer(name: String, heightDp: Int) {
        val item = ListItem(name, 26)
        val m = mutableMapOf<String, Any>(
            ("height" to heightDp)
        )
        item.attributes = m
        addItem(item)
    }

    fun addHeader(name: String, title: String) {
        val item = ListItem(name, 13)
        val m = mutableMapOf<String, Any>(
            ("title" to title)
        )
        item.attributes = m
        addItem(item)
    }

    fun addText(name: String, text: String) {
        // Stores an empty title so every type 15 row built here carries a "title" string, as
        // addTitledText and addPasswordField do.
        val item = ListItem(name, 15)
        val m = mutableMapOf<String, Any>(
            ("title" to ""),
            ("text" to text)
        )
        item.attributes = m
        addItem(item)
    }

    fun addTitledText(name: String, title: String, text: String) {
        val item = ListItem(name, 15)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("text" to text)
        )
        item.attributes = m
        addItem(item)
    }

    fun addPasswordField(name: String, title: String, text: String) {
        // getText returns the stored "text" for this row as for other type 15 rows; the "password"
        // flag is the only difference.
        val item = ListItem(name, 15)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("text" to text),
            ("password" to true)
        )
        item.attributes = m
        addItem(item)
    }

    fun addSizedColorTitle(name: String, title: String, color: Int, textSizeDp: Int) {
        val item = ListItem(name, 21)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("color" to color),
            ("fontSize" to textSizeDp)
        )
        item.attributes = m
        addItem(item)
    }

    fun addCheckbox(name: String, title: String, checked: Boolean) {
        val item = ListItem(name, 17)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("checked" to checked)
        )
        item.attributes = m
        addItem(item)
    }

    fun addCheckboxSized(name: String, title: String, checked: Boolean, textSizeDp: Int) {
        val item = ListItem(name, 17)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("checked" to checked),
            ("fontSize" to textSizeDp)
        )
        item.attributes = m
        addItem(item)
    }

    fun addCheckedTitle(name: String, title: String, checked: Boolean) {
        val item = ListItem(name, 18)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("checked" to checked)
        )
        item.attributes = m
        addItem(item)
    }

    /**
     * The height is always DisplayUtil.rowHeight, whatever the caller passes.
     */
    fun addDetailedItem(name: String, title: String, textSizeDp: Int, subtitle: String, subtitleSizeDp: Int, removable: Boolean) {
        val item = ListItem(name, 25)
        // Unlike other rows, the sizes go under "titleFontSize" and "subtitleFontSize" rather than
        // "fontSize".
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("titleFontSize" to textSizeDp),
            ("subtitle" to subtitle),
            ("subtitleFontSize" to subtitleSizeDp),
            ("height" to DisplayUtil.rowHeight),
            ("removable" to removable)
        )
        item.attributes = m
        addItem(item)
    }

    fun addRemovableItem(name: String, title: String, subtitle: String, removable: Boolean) {
        // Same type 25 as addDetailedItem but with one "fontSize" from DisplayUtil.textSize
        // instead of separate title and subtitle sizes, so a row of this type may carry either key
        // set.
        val item = ListItem(name, 25)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("subtitle" to subtitle),
            ("fontSize" to DisplayUtil.textSize),
            ("height" to DisplayUtil.rowHeight),
            ("removable" to removable)
        )
        item.attributes = m
        addItem(item)
    }

    fun addColorLabel(name: String, title: String, color: Int) {
        val item = ListItem(name, 14)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("color" to color)
        )
        item.attributes = m
        addItem(item)
    }

    fun addSizedColorLabel(name: String, title: String, color: Int, textSizeDp: Int) {
        val item = ListItem(name, 14)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("color" to color),
            ("fontSize" to textSizeDp)
        )
        item.attributes = m
        addItem(item)
    }

    /**
     * Differs from addSizedColorLabel only by the "clickWord" flag; addHighlightLabel adds a word
     * map on top of this.
     */
    fun addClickableLabel(name: String, title: String, labelColor: Int, textSizeDp: Int) {
        val item = ListItem(name, 14)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("color" to labelColor),
            ("fontSize" to textSizeDp),
            ("clickWord" to true)
        )
        item.attributes = m
        addItem(item)
    }

    fun addHtml(name: String, html: String) {
        val item = ListItem(name, 22)
        val m = mutableMapOf<String, Any>(
            ("html" to html)
        )
        item.attributes = m
        addItem(item)
    }

    fun addStyledTitle(name: String, title: String, color: Int, textSizeDp: Int, heightDp: Int) {
        val item = ListItem(name, 28)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("color" to color),
            ("fontSize" to textSizeDp),
            ("height" to heightDp)
        )
        item.attributes = m
        addItem(item)
    }

    fun addControl(name: String, title: String, subtitle: String, controlName: String) {
        val item = ListItem(name, 27)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("subtitle" to subtitle),
            ("ctrl" to controlName)
        )
        item.attributes = m
        addItem(item)
    }

    fun addHighlightLabel(name: String, title: String, color: Int, textSizeDp: Int, highlightWords: Map<String, Boolean>) {
        val item = ListItem(name, 14)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("color" to color),
            ("fontSize" to textSizeDp),
            ("clickWord" to true),
            ("highlightWords" to highlightWords)
        )
        item.attributes = m
        addItem(item)
    }

    fun addDownload(name: String, title: String, subtitle: String, downloadObject: DownloadTask) {
        val item = ListItem(name, 29)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("subtitle" to subtitle),
            ("download" to downloadObject)
        )
        item.attributes = m
        addItem(item)
    }

    fun addGradeItem(name: String, title: String, grade: Int, soundable: Boolean) {
        val item = ListItem(name, 20)
        val m = mutableMapOf<String, Any>(
            ("title" to title),
            ("grade" to grade),
            ("soundable" to soundable)
        )
        item.attributes = m
        addItem(item)
    }

    fun addButtons(name: String, buttonList: Array<Any>, textSizeDp: Int) {
        // Exactly two buttons give type 24; any other count, including zero, one or three, gives
        // 23.
        val item = ListItem(name, if (buttonList.size == 2) 24 else 23)
        val m = mutableMapOf<String, Any>(
            ("buttons" to buttonList),
            ("fontSize" to textSizeDp)
        )
        item.attributes = m
        addItem(item)
    }

    /**
     * Changes the last added row; with no rows, items.get(-1) throws IndexOutOfBoundsException. A
     * key already set is overwritten, e.g. setAttribute("height", 40) after addSpacer(name, 20)
     * leaves height 40.
     */
    fun setAttribute(attr: String, value: Any) {
        items.get(items.size - 1).attributes.put(attr, value)
    }

    /**
     * Same last-row rule as setAttribute; it is a fixed form of setAttribute("longClickable",
     * true).
     */
    fun setLongClickable() {
        val item = items.get(items.size - 1)
        val attributes = item.attributes
        attributes.put("longClickable", true)
    }

    /**
     * The index is taken after the add, so the first row gets 0. An empty name skips indexing, so
     * getIndex cannot find that row.
     */
    fun addItem(item: ListItem) {
        items.add(item)
        if (item.name.length > 0) {
            indexByName.put(item.name, items.size - 1)
        }
    }

    fun getItemCount(): Int {
        return items.size
    }

    /**
     * The names are indexed again, so each still points to its row.
     */
    fun removeItem(index: Int) {
        // An out-of-range index throws here, before the map is cleared, so the index stays as it
        // was. After removing row 0 from a, b, c, b maps to 0 and c to 1.
        items.removeAt(index)
        indexByName.clear()
        items.forEachIndexed { i, item -> if (item.name.length > 0) indexByName.put(item.name, i) }
    }

    fun getIndex(name: String): Int {
        // Returns -1 for an unknown name, including any empty name since those are never indexed.
        return indexByName.get(name) ?: -1
    }

    fun getChecked(name: String): Int {
        // An unknown name makes !! throw NullPointerException; a row without a "checked" entry
        // makes the cast fail. Rows from addCheckbox, addCheckboxSized and addCheckedTitle hold
        // it.
        val v1 = items.get(indexByName.get(name)!!).attributes.get("checked") as Boolean
        return if (v1) 1 else 0
    }

    fun getSelected(name: String): Int {
        // Only rows from addSelector store "selected"; for any other named row the value is null
        // and the cast to Int throws.
        return items.get(indexByName.get(name)!!)?.attributes?.get("selected") as Int
    }

    fun getText(name: String): String {
        // Works for type 15 rows from addText, addTitledText and addPasswordField; other rows have
        // no "text" and the cast throws.
        return items.get(indexByName.get(name)!!)?.attributes?.get("text") as String
    }

    val extras = mutableMapOf<String, Any>()

    /**
     * Must run before anything reads listener, since that property has no initial value.
     */
    fun attachListener(listener: ((Map<String, Any>) -> Unit)) {
        this.listener = listener
    }
}
