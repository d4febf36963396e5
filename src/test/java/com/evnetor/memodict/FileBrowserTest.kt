/*
 * Tests the file browser used to add lessons: which entries the filter lists, moving down and up
 * through folders, choosing a file, batch adding from a folder's menu, and the storage-volume
 * root. folder() builds a tree that mixes accepted and rejected file types. listed() reads the
 * titles of the browser page on top, and longPress drives the page listener directly with a
 * long-click event.
 */
package com.evnetor.memodict

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Vector

@RunWith(RobolectricTestRunner::class)
class FileBrowserTest : AppTestBase() {
    private fun folder() {
        File(dir, "a.lrc").writeText("[00:01.00]A\n")
        File(dir, "b.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\nB\n")
        File(dir, "c.pdf").writeText("x")
        File(dir, "sub").mkdir()
        File(dir, "sub/d.txt").writeText("D\n")
        File(dir, "sub/e.doc").writeText("x")
        File(dir, "sub/f.mbk").writeText("<TIME=1.0><ORG>F</ORG>\n")
    }

    /** The names that the browser on top lists. */
    private fun listed() = controller.topScreen().page.items.drop(1).map { it.attributes["title"] }

    private fun longPress(title: String) {
        val page = controller.topScreen().page
        val item = page.items.first { it.attributes["title"] == title }
        // Sends the same event map a long click sends: the event, the item's name and its index
        // among all items.
        page.listener(mapOf("event" to "longclick", "name" to item.name, "index" to page.items.indexOf(item)))
        idle()
    }

    /** The row view of the top screen that shows the title. */
    private fun row(title: String): View {
        idle()
        // Returns the parent of the label, that is, the row that holds it.
        fun find(v: View): View? = if (v is TextView && v.text.endsWith(" $title")) v.parent as View
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
        return find(controller.topScreen().rootView)!!
    }

    @Test
    fun listsWhatTheFilterTakesGoesDownAndUpAndAddsALesson() {
        folder()
        start()
        controller.showSection(controller.buildLessonPage())
        click("添加课件")
        controller.openDirectory(7, dir.path, false)
        // Folders come before files; c.pdf is filtered out, and so is sub/e.doc below.
        assertEquals(listOf("..", "sub/", "a.lrc", "b.srt"), listed())
        click("sub/")
        assertEquals(listOf("..", "d.txt", "f.mbk"), listed())
        // A long click on a file row is not handled and returns false.
        assertFalse(row("d.txt").performLongClick())
        // Entering a folder records it in MemoDict.lastDir, with a trailing slash.
        assertEquals(dir.path + "/sub/", MemoDict.lastDir)
        click("..")
        assertEquals(listOf("..", "sub/", "a.lrc", "b.srt"), listed())
        click("b.srt")
        // Choosing a file closes the browser, leaving only the lesson page, which then lists the
        // file.
        assertEquals(1, controller.pages.size)
        assertEquals(listOf(File(dir, "b.srt").path), WordPageController.lessonFiles)
        assertEquals(true, texts().contains("b.srt"))
    }

    @Test
    fun batchAddsAFoldersLessonsFromItsMenu() {
        folder()
        start()
        controller.showSection(controller.buildLessonPage())
        controller.openDirectory(7, dir.path, true)
        longPress("sub/")
        choose("批量添加课件")
        // Batch adding runs in the background, so this waits until the browser page is closed.
        repeat(100) { if (controller.pages.size > 1) { Thread.sleep(20); idle() } }
        assertEquals(listOf("sub/d.txt", "sub/f.mbk").map { File(dir, it).path }, WordPageController.lessonFiles)
        assertEquals("课件", controller.topScreen().page.name)
    }

    @Test
    fun theRootListsTheStorageVolumesAndAnUnreadableFolderOnlyGoesUp() {
        start()
        // Replaces the volume list, so the root shows only this folder.
        AppUtil.storageVolumes = Vector(listOf(hashMapOf("path" to dir.path, "removable" to false)))
        controller.openDirectory(7, "/", true)
        assertEquals(listOf(dir.path + "/"), listed())
        controller.openDirectory(7, dir.path + "/missing", false)
        // A folder that cannot be read lists only "..".
        assertEquals(listOf(".."), listed())
        click("..")
        assertEquals(dir.path + "/", MemoDict.lastDir)
        click("..")
        // Going up from a volume's top folder returns to the volume list at the root.
        assertEquals(listOf(dir.path + "/"), listed())
    }
}
