/*
 * Checks the controller's screen stack with bare ItemBuilder pages whose listeners record every
 * event map they receive. Going back sends "#back" to the leaving page and "#willback" to the page
 * that comes back, and that page keeps its view instead of being rebuilt. Other tests cover a
 * missing data folder, a listener that calls returnToMain while its page is leaving, and form rows
 * whose input is read back from the builder.
 */
package com.evnetor.memodict

import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.book.ItemBuilder
import com.evnetor.memo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NavigationTest : AppTestBase() {
    /**
     * The page type goes into both the page name and the row text, so texts can be matched per
     * page.
     */
    private fun recording(type: Int, events: MutableList<Map<String, Any>>): ItemBuilder {
        val page = ItemBuilder(type, "page $type")
        page.addTitle("row", "row of $type")
        page.attachListener { events.add(it) }
        return page
    }

    @Test
    fun missingFolderShowsTheCheckDirectoryMessage() {
        // Starting on a folder that does not exist shows an alert dialog in place of the main
        // page.
        start(File(dir, "absent"))
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        val message = org.robolectric.Shadows.shadowOf(dialog).message.toString()
        assertTrue(message.startsWith("未找到MemoDict文件夹"))
    }

    @Test
    fun goingBackDeliversBackAndWillbackAndRestoresThePageBelow() {
        val activity = start()
        val below = mutableListOf<Map<String, Any>>()
        val above = mutableListOf<Map<String, Any>>()
        controller.showSection(recording(40, below))
        val belowView = controller.topScreen().rootView
        controller.pushScreen(recording(41, above))
        assertEquals(listOf("page 41", "row of 41"), texts().filter { it.contains("41") })
        activity.onBackPressed()
        // Each page gets exactly one event: "#back" for the leaving page and "#willback" for the
        // page below.
        assertEquals(listOf(mapOf("name" to "#back")), above)
        assertEquals(listOf(mapOf("name" to "#willback")), below)
        assertEquals(1, controller.pages.size)
        // The same view object is put back as the content, so the lower page is not rebuilt.
        assertSame(belowView, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    @Test
    fun aListenerThatReturnsToMainWhileLeavingClosesEveryScreenOnce() {
        start()
        val events = mutableListOf<Map<String, Any>>()
        controller.showSection(recording(40, events))
        controller.pushScreen(recording(42, events))
        val top = ItemBuilder(43, "top")
        // Calls returnToMain from inside the top page's own back event.
        top.attachListener { if (it["name"] == "#back") controller.returnToMain() }
        controller.pushScreen(top)
        controller.goBack()
        assertEquals(1, controller.pages.size)
        // Pages 40 and 42 share this list; each event arrives once, even though returnToMain runs
        // while goBack is still leaving page 43.
        assertEquals(listOf("#willback", "#back", "#willback"), events.map { it["name"] })
    }

    @Test
    fun textAndCheckboxRowsKeepWhatTheUserEntered() {
        start()
        val events = mutableListOf<Map<String, Any>>()
        val page = ItemBuilder(50, "form")
        page.addTitledText("name", "名字", "")
        page.addCheckbox("sound", "声音", false)
        page.attachListener { events.add(it) }
        controller.pushScreen(page)
        idle()
        // Row 0 holds a label and then the EditText; in row 1 the CheckBox comes first.
        val list = controller.topScreen().rootView.findViewById<RecyclerView>(R.id.idRecylerView)!!
        ((list.getChildAt(0) as ViewGroup).getChildAt(1) as EditText).setText("apple")
        ((list.getChildAt(1) as ViewGroup).getChildAt(0) as CheckBox).performClick()
        assertEquals("apple", page.getText("name"))
        // getChecked gives 1 for a checked box, and the click sends an event with the row name and
        // index 1.
        assertEquals(1, page.getChecked("sound"))
        assertEquals(mapOf("name" to "sound", "index" to 1), events.last())
    }
}
