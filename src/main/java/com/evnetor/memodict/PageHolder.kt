/*
 * Shows one page of rows and turns taps, checks, swipes, long presses and key actions into events
 * for the page's listener. The RecyclerView adapter serves two kinds of page. An ordinary page
 * binds its rows through ItemAdapter, while the dictionary page draws its own rows into the header
 * and lets the list show the dictionary's words or the history words. showPage rebuilds everything
 * from the current page and the theme, and refreshAdapters redraws one row or, on the dictionary
 * page, the whole screen. Each row view's tag holds the ListItem it shows, and the text watcher
 * writes into that item.
 */
package com.evnetor.memodict

import android.graphics.Color
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.book.DownloadTask
import app.book.ItemAdapter
import app.book.ItemBuilder
import app.book.ListItem
import app.book.WordObject
import com.evnetor.memo.R

/**
 * One screen: shows a page's rows and sends what the user does with them to the page's listener.
 * The dictionary page (type MAIN_PAGE) shows its rows above the list of words or history words.
 */
class PageHolder(val app: WordPageController, page: ItemBuilder) {
    private var current: ItemBuilder = page
    val page: ItemBuilder
        get() = current
    /**
     * Set when another page changed this one; refreshIfDirty then redraws once, and showPage
     * clears the flag.
     */
    private var dirty = false
    /** Set once the screen has been sent "#back". */
    var leaving = false
    val rootView: View = app.activity.layoutInflater.inflate(R.layout.page, null)
    private val recycler: RecyclerView = rootView.findViewById(R.id.idRecylerView)!!
    private val header: LinearLayout = rootView.findViewById(R.id.header)!!
    private val itemAdapter = ItemAdapter(this)

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // On the dictionary page the list holds words rather than page items, so the count comes
        // from the word source and the view type is 10.
        override fun getItemCount(): Int = if (isWordPage()) wordCount() else itemAdapter.count

        override fun getItemViewType(position: Int): Int = if (isWordPage()) 10 else itemAdapter.getItemViewType(position)

        // View type 10 falls through to createItemView's default row with two text views.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(createItemView(parent, viewType)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (isWordPage()) bindWord(holder.itemView as ViewGroup, position)
            else itemAdapter.getView(position, holder.itemView, recycler)
        }
    }

    init {
        recycler.layoutManager = LinearLayoutManager(app.activity)
        recycler.adapter = adapter
        // The more button sends "#more"; showPage shows it only on the dictionary page.
        rootView.findViewById<View>(R.id.more)!!.setOnClickListener { send(mapOf("name" to "#more")) }
        showPage()
    }

    fun setPage(p: ItemBuilder) {
        current = p
        showPage()
    }

    fun setDirty(b: Boolean) {
        dirty = b
    }

    /** Redraws the screen when a page below it changed it. */
    fun refreshIfDirty() {
        if (dirty) showPage()
    }

    private fun showPage() {
        // Cleared first, since the screen is now in step with the page.
        dirty = false
        val colors = DisplayUtil.themeColors[WordPageController.themeIndex]
        rootView.setBackgroundColor(colors["background"] as Int)
        val title = rootView.findViewById<TextView>(R.id.title)!!
        title.text = page.name ?: ""
        title.setTextColor(colors["title"] as Int)
        rootView.findViewById<View>(R.id.more)!!.visibility = if (isWordPage()) View.VISIBLE else View.GONE
        // On the dictionary page the page's items are rebuilt straight into the header each time,
        // and the list below holds only words.
        header.removeAllViews()
        if (isWordPage()) {
            for (i in page.items.indices) {
                val row = createItemView(header, getItemType(i))
                bindItemView(row, i)
                header.addView(row)
            }
        }
        adapter.notifyDataSetChanged()
    }

    fun getItemType(position: Int): Int = page.items[position].type

    private fun isWordPage() = page.type == WordPageController.MAIN_PAGE

    fun send(event: Map<String, Any>) {
        page.listener(event)
    }

    /**
     * Builds an empty row for a type. Type 15 holds a label and a text field, 17 a checkbox, 23
     * and 24 a horizontal strip that bindItemView fills with buttons, and every other type a title
     * and a subtitle.
     */
    fun createItemView(parent: ViewGroup, type: Int): ViewGroup {
        val context = app.activity
        val row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL
        row.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.setPadding(24, 12, 24, 12)
        when (type) {
            15 -> {
                row.addView(TextView(context))
                val edit = EditText(context)
                edit.addTextChangedListener(object : TextWatcher {
                    // The text goes into the item's "text" attribute as it is typed, reached
                    // through the row's tag; while the tag is null, nothing is written.
                    override fun afterTextChanged(s: Editable) {
                        (row.tag as ListItem?)?.attributes?.put("text", s.toString())
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    }
                })
                row.addView(edit)
            }
            17 -> row.addView(CheckBox(context))
            23, 24 -> row.orientation = LinearLayout.HORIZONTAL
            else -> {
                row.addView(TextView(context))
                row.addView(TextView(context))
            }
        }
        return row
    }

    fun bindItemView(view: ViewGroup, position: Int) {
        val item = page.items[position]
        val a = item.attributes
        // The row's item is set once it is bound, so that binding the text field changes nothing.
        view.tag = null
        val colors = DisplayUtil.themeColors[WordPageController.themeIndex]
        // A row's own colour overrides the theme's text colour; fontSize wins over titleFontSize,
        // and that wins over the global size.
        val color = (a["color"] ?: colors["text"]) as Int
        val size = ((a["fontSize"] ?: a["titleFontSize"] ?: DisplayUtil.textSize) as Number).toFloat()
        view.setOnClickListener(null)
        view.isClickable = false
        // Type 25 heights are in pixels and all others in dp, so a height of 40 at a density of
        // 2.0 gives 80 pixels.
        val height = a["height"] as Int?
        view.minimumHeight = if (height == null) 0 else if (item.type == 25) height else (height * view.resources.displayMetrics.density).toInt()
        when (item.type) {
            15 -> {
                val title = view.getChildAt(0) as TextView
                title.text = a["title"] as String
                title.visibility = if (title.text.isEmpty()) View.GONE else View.VISIBLE
                title.setTextColor(color)
                val edit = view.getChildAt(1) as EditText
                edit.inputType = if (a.containsKey("password")) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                else InputType.TYPE_CLASS_TEXT
                edit.setTextColor(color)
                edit.setText(a["text"] as String)
                // The dictionary page's field looks its text up when the keyboard's action key is pressed.
                if (isWordPage()) edit.setOnEditorActionListener { _, actionId, event ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                        app.searchWord(edit.text.toString())
                    }
                    // Returning false lets the keyboard go on with its default action.
                    false
                }
                if (isWordPage()) edit.imeOptions = EditorInfo.IME_ACTION_SEARCH
            }
            17 -> {
                val box = view.getChildAt(0) as CheckBox
                // The old listener is removed first, so setting isChecked on a recycled view does
                // not call check().
                box.setOnCheckedChangeListener(null)
                box.text = a["title"] as String
                box.setTextColor(color)
                box.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
                box.isChecked = a["checked"] as Boolean
                box.setOnCheckedChangeListener { _, checked -> check(item, checked) }
            }
            23, 24 -> {
                // The buttons are rebuilt on each bind. Each one sends its own name and has a
                // weight of 1, so the buttons share the row's width evenly.
                view.removeAllViews()
                for (b in a["buttons"] as Array<*>) {
                    val button = b as Map<*, *>
                    val v = Button(app.activity)
                    v.text = button["title"] as String
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
                    v.setOnClickListener { send(mapOf("name" to button["name"] as String)) }
                    view.addView(v, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
            }
            else -> {
                val title = view.getChildAt(0) as TextView
                val subtitle = view.getChildAt(1) as TextView
                title.setTextColor(color)
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
                title.text = titleOf(item)
                // Only rows with clickWord set get a movement method, which the clickable spans
                // need in order to receive taps.
                if (a["clickWord"] == true) title.movementMethod = LinkTouchMovement.getInstance()
                else title.movementMethod = null
                val sub = subtitleOf(item)
                subtitle.text = sub
                subtitle.visibility = if (sub.isEmpty()) View.GONE else View.VISIBLE
                subtitle.setTextColor(Color.GRAY)
                // The subtitle uses subtitleFontSize, or else 0.8 of the title size, so 18 gives
                // 14.4.
                subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((a["subtitleFontSize"] ?: (size * 0.8f)) as Number).toFloat())
                if (item.type != 26 && item.type != 13) {
                    view.setOnClickListener {
                        // A row marked soundable speaks its word.
                        if (a["soundable"] == true) app.speakWord(WordObject().also { it.word = a["title"] as String })
                        // The index is looked up at click time, so it stays correct if items were
                        // added or removed after binding.
                        send(mapOf("name" to item.name, "index" to page.items.indexOf(item)))
                    }
                }
            }
        }
        view.tag = item
        // On a learning page a swipe to the left goes to the next word, to the right to the one before.
        if (page.type == 14 || page.type == 15 || page.type == 17) {
            val swipe = object : SwipeListener() {
                override fun onTap(): Boolean = false

                override fun onSwipe(direction: Direction): Boolean {
                    when (direction) {
                        Direction.left -> send(mapOf("name" to "#next"))
                        Direction.right -> send(mapOf("name" to "#prev"))
                        else -> return false
                    }
                    return true
                }
            }
            // The same swipe object serves as both callbacks and as the gesture detector's
            // listener.
            view.setOnTouchListener(GestureTouchListener(swipe, swipe, position, this).also { it.gestureDetector = GestureDetector(app.activity, swipe) })
        } else {
            // A reused view on any other page drops the swipe handler left from a learning page.
            view.setOnTouchListener(null)
        }
        if (a["longClickable"] == true) {
            view.setOnLongClickListener {
                // Long clicks send "event" set to "longclick" with the row's name and index, and
                // consume the press.
                send(mapOf("event" to "longclick", "name" to item.name, "index" to page.items.indexOf(item)))
                true
            }
        } else {
            view.setOnLongClickListener(null)
        }
    }

    private fun titleOf(item: ListItem): CharSequence {
        val a = item.attributes
        val title = (a["title"] ?: "") as String
        return when (item.type) {
            12 -> a["icon"].toString() + " " + title
            18 -> (if (a["checked"] == true) "✓ " else "    ") + title
            // Type 20 shows one star per grade, so grade 3 gives "★★★".
            20 -> title + "  " + "★".repeat(a["grade"] as Int)
            22 -> Html.fromHtml(a["html"] as String, Html.FROM_HTML_MODE_LEGACY)
            // Type 14 rows with clickWord set get one tappable span per word; each span receives
            // highlightWords, or an empty map.
            14 -> if (a["clickWord"] == true) clickableWords(title, (a["highlightWords"] ?: emptyMap<String, Boolean>()) as Map<String, Boolean>) else title
            else -> title
        }
    }

    private fun subtitleOf(item: ListItem): String {
        val a = item.attributes
        // A row that holds a download task shows the task's state in place of its subtitle: the
        // percent text while running, and fixed text once it has failed or finished.
        val task = a["download"] as DownloadTask?
        return when (task?.status) {
            2 -> task.progress
            5 -> "下载失败"
            6 -> "下载完成"
            else -> (a["subtitle"] ?: "").toString()
        }
    }

    /** Each English word, and each Chinese character, looks itself up when tapped. */
    private fun clickableWords(text: String, highlightWords: Map<String, Boolean>): CharSequence {
        val s = SpannableString(text)
        // English words may contain apostrophes and hyphens, as in "don't", and each CJK character
        // gets its own span. Span ends are exclusive, hence last + 1.
        for (m in Regex("[A-Za-z][A-Za-z'-]*|[\\u4e00-\\u9fff]").findAll(text)) {
            s.setSpan(HighlightClickSpan(highlightWords, m.value, this), m.range.first, m.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return s
    }

    /** A checkbox of a choice list keeps one row of the list checked and the selector's choice. */
    private fun check(item: ListItem, checked: Boolean) {
        // A choice row's name has the form "<selector> <n>". For "theme 2", the selector is the
        // type-10 item named "theme" that has a "selected" attribute, and 2 becomes its choice.
        val space = item.name.indexOf(' ')
        val selector = if (space < 0) null
        else page.items.firstOrNull { it.type == 10 && it.name == item.name.substring(0, space) && it.attributes.containsKey("selected") }
        // Without a matching selector, the box is an independent toggle.
        if (selector == null) {
            item.attributes["checked"] = checked
        } else {
            for (other in page.items) {
                // Every checkbox in the group is set, so only the one that was tapped stays
                // checked.
                if (other.type == 17 && other.name.startsWith(selector.name + " ")) other.attributes["checked"] = other === item
            }
            selector.attributes["selected"] = item.name.substring(space + 1).toInt()
            // Posted to the list's queue, so the redraw happens after the current check callback
            // returns.
            recycler.post { refreshAdapters(-1) }
        }
        send(mapOf("name" to item.name, "index" to page.items.indexOf(item)))
    }

    fun refreshAdapters(index: Int) {
        // The dictionary page keeps its items in the header rather than the list, so any change
        // redraws the whole screen; an index of -1 does the same on other pages.
        if (index < 0 || isWordPage()) showPage() else adapter.notifyItemChanged(index)
    }

    /** Brings the list to row i. */
    fun scrollTo(i: Int) {
        // Negative indexes, such as a failed getIndex returns, are ignored.
        if (i >= 0) (recycler.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(i, 0)
    }

    fun hideKeyboard() {
        rootView.findFocus()?.clearFocus()
        val imm = app.activity.getSystemService(InputMethodManager::class.java)!!
        imm.hideSoftInputFromWindow(rootView.windowToken, 0)
    }

    /**
     * History mode has one more row than there are history words, the last being the clear-history
     * row; with no dictionary the list is empty.
     */
    private fun wordCount(): Int = if (page.extras.containsKey("showHistoryWords")) WordPageController.historyWords.size + 1
    else WordPageController.currentDict?.getTotalCount() ?: 0

    /**
     * Past the history words, the last row shows the clear-history text, and a tap on it sends
     * that text as the event name.
     */
    private fun wordAt(i: Int): String = if (!page.extras.containsKey("showHistoryWords")) WordPageController.currentDict!!.readWord(i)
    else if (i < WordPageController.historyWords.size) WordPageController.historyWords[i] else "清除历史记录"

    private fun bindWord(view: ViewGroup, position: Int) {
        val word = wordAt(position)
        val title = view.getChildAt(0) as TextView
        title.text = word
        title.setTextColor(DisplayUtil.themeColors[WordPageController.themeIndex]["text"] as Int)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtil.textSize.toFloat())
        // Word rows hide their subtitle view and use the global text size rather than any item's
        // size.
        view.getChildAt(1).visibility = View.GONE
        // A tap sends the word itself as the event name, together with its row position.
        view.setOnClickListener { send(mapOf("name" to word, "index" to position)) }
    }

    /**
     * Shows the history words when the page says so, else the dictionary's words from the one
     * that the last search found.
     */
    fun updateHistorySearch(recyclerView: RecyclerView?, text: String) {
        // The whole list is redrawn first. Then, for a dictionary list with a query and a found
        // wordId, the list scrolls so that word sits at the top.
        recyclerView!!.adapter!!.notifyDataSetChanged()
        val found = page.extras["wordId"] as Int?
        if (!page.extras.containsKey("showHistoryWords") && text.isNotEmpty() && found != null) {
            (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(found, 0)
        }
    }
}
