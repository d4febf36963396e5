/*
 * Link movement that uses one shared instance and tracks pressed links itself. On press it finds
 * the ClickableSpan under the finger, gives it the theme's click background, selects it and
 * remembers the position. On release or cancel it looks the span up at that remembered position
 * instead of the current one, fires onClick only on release, and resets the background in both
 * cases.
 */
package com.evnetor.memodict

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

class LinkTouchMovement : LinkMovementMethod() {

    companion object Factory {
        /**
         * Companion state is shared by every TextView using this method; lastX and lastY change
         * only on a press that hits a link.
         */
        private var lastBuffer: Spannable? = null
        private var lastX: Int = 0
        private var lastY: Int = 0

        private var instance: LinkMovementMethod? = null

        /**
         * Created on the first call and reused afterwards.
         */
        fun getInstance(): MovementMethod {
            if (instance == null) instance = LinkTouchMovement()
            return instance!!
        }
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action

        if (action == MotionEvent.ACTION_DOWN
            || action == MotionEvent.ACTION_UP
            || action == MotionEvent.ACTION_CANCEL) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Converts view coordinates to layout coordinates: a touch at x=120 with 20 left
            // padding and scrollX 30 gives 130.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            // Release and cancel reuse the press position, so the span that was pressed is the one
            // acted on even if the finger moved.
            if (action != MotionEvent.ACTION_DOWN) {
                x = lastX
                y = lastY
            }

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            val link = buffer.getSpans(off, off, ClickableSpan::class.java)

            if (link.isNotEmpty()) {
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget)
                        // Colour 0 is fully transparent, which visually removes the pressed
                        // background.
                        buffer.setSpan(BackgroundColorSpan(0), buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        Selection.removeSelection(buffer)
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        return false
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        buffer.setSpan(BackgroundColorSpan(0), buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        Selection.removeSelection(buffer)
                    }
                } else {
                    // The theme entry must be a Number, or the cast throws.
                    val clickColor = DisplayUtil.themeColors[WordPageController.themeIndex]["clickWord"]
                    buffer.setSpan(BackgroundColorSpan((clickColor as Number).toInt()), buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]))

                    lastBuffer = buffer
                    lastX = x
                    lastY = y
                }
                // Consumes the event whenever a link lies under the position.
                return true
            } else {
                // A touch off any link clears the selection and is not consumed.
                Selection.removeSelection(buffer)
            }
        }

        return false
    }
}
