/*
 * Marks one word in text: a click looks the word up through the page's app, and drawing colours it
 * only when it is in the highlight set.
 */
package com.evnetor.memodict

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import java.util.Locale

class HighlightClickSpan(
    private val words: Map<String, Boolean>,
    private val word: String,
    private val holder: PageHolder
) : ClickableSpan() {

    override fun onClick(widget: View) {
        holder.app.searchWord(word)
    }

    override fun updateDrawState(ds: TextPaint) {
        val w = word.lowercase(Locale.getDefault())
        // Keys must be lowercase in the default locale, so "Apple" matches "apple"; the Boolean
        // values are not read.
        if (words.containsKey(w)) {
            val color = DisplayUtil.themeColors[WordPageController.themeIndex]["highlightWord"]
            ds.color = (color as Number).toInt()
        }
        // Underlines are removed even for words not in the set.
        ds.isUnderlineText = false
    }
}
