/*
 * Shared harness for the Robolectric tests: it starts MemoDict on a temporary MemoDict folder and
 * finds views by their visible text. Every helper idles the main looper first, so posted layouts,
 * listeners and toasts have run before views are searched or tapped. click, type and find work on
 * controller.topScreen(), while choose and message read the latest AlertDialog. nextToast bridges
 * to work done on other threads by polling the toast count.
 */
package com.evnetor.memodict

import android.view.View
import android.view.ViewGroup
import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import org.robolectric.shadows.ShadowDialog
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.io.File

/**
 * Starts the app under Robolectric on a MemoDict folder of the test's own, on a tall screen so
 * that every row of a page is laid out.
 */
@Config(qualifiers = "w480dp-h2400dp")
abstract class AppTestBase {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Created on first use inside the rule's temporary folder, so every test gets a fresh folder.
     */
    val dir: File by lazy { temp.newFolder("MemoDict") }

    /**
     * Preferences must be committed before the activity is built, because it reads them while
     * starting; the folder path is stored with a trailing slash.
     */
    fun start(folder: File = dir): MemoDict {
        RuntimeEnvironment.getApplication().getSharedPreferences("memodict", 0).edit()
            .putString("jybDir", folder.path + "/").putString("wapGateway", Stub.closedPort()).commit()
        // setup() takes the activity through create, start and resume, and get() returns the live
        // instance.
        return Robolectric.buildActivity(MemoDict::class.java).setup().get()
    }

    val controller: WordPageController
        get() = MemoDict.controller

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The texts that the screen shows, in order. */
    fun texts(view: View = MemoDict.activity.findViewById<ViewGroup>(android.R.id.content)!!): List<String> {
        idle()
        // Hidden views and their whole subtrees add nothing; an EditText counts as a TextView, so
        // its current text is listed.
        if (view.visibility != View.VISIBLE) return listOf()
        if (view is TextView) return listOf(view.text.toString())
        if (view !is ViewGroup) return listOf()
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }

    /** The view showing the text that a tap reaches: itself or the row holding it. */
    private fun find(view: View, text: String, tappable: View?): View? {
        if (view.visibility != View.VISIBLE) return null
        // Passes the nearest clickable ancestor, or a CheckBox, down the tree, so a label inside a
        // tappable row resolves to the row.
        val here = if (view.hasOnClickListeners() || view is CheckBox) view else tappable
        // A match is the exact text or text ending in a space plus the text; EditTexts are skipped
        // so typed input never matches. With no tappable ancestor the result is null and the
        // search goes on to the next child.
        if (view is TextView && view !is EditText && (view.text.toString() == text || view.text.endsWith(" $text"))) return here
        if (view !is ViewGroup) return null
        return (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text, here) }
    }

    /** Taps the row, button or checkbox of the top screen that shows the text. */
    fun click(text: String) {
        idle()
        // On failure the error lists every visible text, to show what the screen held.
        val target = find(controller.topScreen().rootView, text, null) ?: throw AssertionError("no $text in ${texts()}")
        target.performClick()
        idle()
    }

    /** Chooses the entry of the menu on screen. */
    fun choose(title: String) {
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = dialog.listView.adapter
        // Items are matched by toString(); if none matches, the error lists all items.
        val i = (0 until items.count).firstOrNull { items.getItem(it).toString() == title } ?: throw AssertionError("no $title in menu " + (0 until items.count).map { items.getItem(it) })
        org.robolectric.Shadows.shadowOf(dialog).clickOnItem(i)
        idle()
    }

    /** Types into the n-th text field of the top screen. */
    fun type(text: String, n: Int = 0): EditText {
        idle()
        val fields = ArrayList<EditText>()
        // Depth-first, in child order, which is how the index n is counted; an n past the last
        // field throws.
        fun collect(v: View) { if (v is EditText) fields.add(v) else if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(controller.topScreen().rootView)
        fields[n].setText(text)
        return fields[n]
    }

    /** Types into the dictionary page's field and presses the keyboard's search key. */
    fun lookUp(word: String) {
        type(word).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
    }

    /** Chooses a section from the options menu. */
    fun section(activity: MemoDict, title: String) {
        // Only the title is set, so the activity gets a menu item with no real id.
        val item = org.robolectric.fakes.RoboMenuItem()
        item.setTitle(title)
        activity.onOptionsItemSelected(item)
        idle()
    }

    /** Waits for the next toast, shown from another thread, and returns its text. */
    fun nextToast(): String {
        // The count is taken at call time, so only a toast that arrives after this call ends the
        // wait.
        val shown = org.robolectric.shadows.ShadowToast.shownToastCount()
        // Polls up to 500 × 20 ms = 10 s, idling so toasts posted from other threads are shown;
        // afterwards the latest toast's text is returned, whether or not a new one came.
        repeat(500) { if (org.robolectric.shadows.ShadowToast.shownToastCount() == shown) { Thread.sleep(20); idle() } }
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
    }

    /**
     * Returns the message of the latest AlertDialog; it throws if the latest dialog is not an
     * AlertDialog.
     */
    fun message(): String {
        idle()
        return org.robolectric.Shadows.shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString()
    }
}
