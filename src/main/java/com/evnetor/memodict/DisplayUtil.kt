/*
 * Holds display state that every page reads: the theme colour maps, the row text size and the row
 * height derived from it, plus a helper that hides the soft keyboard. initMetrics must run after
 * textSize is set, or rowHeight will not match it.
 */
package com.evnetor.memodict

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * Screen sizes and the colours of the themes, shared by every page.
 */
object DisplayUtil {
    /**
     * One map per theme: "text" and "background" colour the rows, "title" the title bar,
     * "clickWord" marks a pressed word and "highlightWord" a word of the highlight list.
     */
    @JvmField
    val themeColors: List<Map<String, Any>> = listOf(
        mapOf("name" to "明亮", "text" to 0xFF202020.toInt(), "background" to 0xFFFFFFFF.toInt(),
            "title" to 0xFF1565C0.toInt(), "clickWord" to 0xFFBBDEFB.toInt(), "highlightWord" to 0xFFC62828.toInt()),
        mapOf("name" to "夜间", "text" to 0xFFE0E0E0.toInt(), "background" to 0xFF202020.toInt(),
            "title" to 0xFF90CAF9.toInt(), "clickWord" to 0xFF455A64.toInt(), "highlightWord" to 0xFFFFB74D.toInt())
    )

    /**
     * The text size of a row, in sp; set from the font size setting.
     */
    @JvmField
    var textSize: Int = 18

    /**
     * The height of a two-line row, in pixels.
     */
    @JvmField
    var rowHeight: Int = 120

    fun getTextSize(): Int {
        return textSize
    }

    fun initMetrics(activity: Activity) {
        val density = activity.resources.displayMetrics.density
        // Three text heights turned into pixels: a size of 18 at a density of 2.0 gives 108.
        rowHeight = (textSize * 3 * density).toInt()
    }

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
        imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }
}
