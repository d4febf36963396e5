/*
 * Forwards every touch to a gesture detector while returning false, so the view still handles the
 * touch itself.
 */
package com.evnetor.memodict

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class GestureTouchListener(
    private val callbackC: SwipeListener,
    private val callbackD: SwipeListener,
    private val position: Int,
    private val holder: PageHolder
) : View.OnTouchListener {

    /**
     * Must be assigned before the first onTouch, or the lateinit access throws.
     */
    lateinit var gestureDetector: GestureDetector

    // Hands the event to the gesture detector without consuming it
    override fun onTouch(v: View, event: MotionEvent): Boolean {
       gestureDetector.onTouchEvent(event)
        return false
    }
}
