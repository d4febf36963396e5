/*
 * Drives the word-list screens through the UI helpers of AppTestBase and checks the state left in
 * WordPageController and the deck it holds. Lists are plain text files in the test folder, one
 * entry per line. They are either added through the file browser or put straight into
 * MemoDict.wordListFiles. The helpers read the current word and group label from named items of
 * the top page, and swipe sends a down, move and up sequence straight to a row's touch listener.
 * The deck tests skip the screens and configure WordPageController.wordList directly, so each call
 * reloads that same shared deck.
 */
package com.evnetor.memodict

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.book.PageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LearningTest : AppTestBase() {
    /**
     * Joins the words with newlines, so an empty list writes an empty file; the file is returned
     * so callers can use its path or name.
     */
    private fun list(name: String, words: List<String>) = File(dir, name).also { it.writeText(words.joinToString("\n")) }

    private fun word() = controller.topScreen().page.let { it.items[it.getIndex("word")].attributes["title"] }

    private fun label() = controller.topScreen().page.let { it.items[it.getIndex("label")].attributes["title"] }

    /** Flings a finger across the row that shows the text, dx pixels to the right. */
    private fun swipe(text: String, dx: Float) {
        idle()
        // Depth-first search for the first TextView whose text equals the argument; it returns
        // that view's parent, the row that owns the touch listener, or null when nothing matches,
        // which the !! below turns into a test failure.
        fun find(v: View): View? = if (v is TextView && v.text == text) v.parent as View
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
        val row = find(controller.topScreen().rootView)!!
        val listener = shadowOf(row).onTouchListener
        val t = SystemClock.uptimeMillis()
        // A leftward swipe starts at x 400 and a rightward one at 20, so dx -300 ends at 100 and
        // dx 300 ends at 320, both inside the row.
        val x = if (dx < 0) 400f else 20f
        // Events go to the listener directly, 10 ms apart, with the move at half the distance and
        // a small vertical drift of 2 px per event.
        listener.onTouch(row, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50f, 0))
        listener.onTouch(row, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 52f, 0))
        listener.onTouch(row, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 54f, 0))
        // Idles again so the page change posted by the swipe is applied before the caller reads
        // word().
        idle()
    }

    /**
     * The fixed seed 7 makes the shuffled modes give the same order on every call, which the
     * repeat check in the ordering test relies on.
     */
    private fun deck(words: List<String>, mode: Int, pageSize: Int = 3): SessionDeck {
        val deck = WordPageController.wordList
        deck.load(list("deck.txt", words).path)
        deck.setPageSize(pageSize)
        deck.setMode(mode.toByte())
        deck.setSeed(7)
        deck.prepare()
        return deck
    }

    @Test
    fun addsAListOpensItSwipesBetweenWordsAndRebuildsOnALearnModeChange() {
        val activity = start()
        list("three.txt", listOf("apple 苹果", "banana 香蕉", "cherry 樱桃"))
        section(activity, "词库")
        click("添加词库")
        // In the add browser two clicks on the file name are needed before the word page with id
        // 15 shows.
        controller.openDirectory(6, dir.path, false)
        click("three.txt")
        click("three.txt")
        // The label is the group number followed by that group's word count, with two spaces
        // between: group 1 with 3 words reads "List 1  3".
        assertEquals(listOf(15, "apple", "List 1  3"), listOf(controller.currentPageId(), word(), label()))
        assertTrue(texts().contains("苹果"))
        // A leftward swipe moves to the next word and a rightward swipe moves back.
        swipe("apple", -300f)
        assertEquals("banana", word())
        swipe("banana", 300f)
        assertEquals("apple", word())
        click("学习设置")
        click("倒序")
        click("自动查词典")
        controller.goBack()
        assertEquals(listOf(1, 1), listOf(WordPageController.wordIndex, WordPageController.cursorPos2))
        // Leaving the settings rebuilds the deck: one page remains on the stack and the label now
        // reads "List 1  1".
        assertEquals(listOf(1, "apple", "List 1  1"), listOf(controller.pages.size, word(), label()))
        click("学习设置")
        click("浏览")
        controller.goBack()
        // In the "浏览" mode the words are rows, and tapping one shows its meaning.
        click("cherry")
        assertTrue(texts().contains("樱桃"))
    }

    @Test
    fun afterAListIsRemovedTheRowShownFirstOpensItsList() {
        val activity = start()
        // Adds the lists without the UI, each file holding a single word named after it.
        for (name in listOf("a", "b", "c")) MemoDict.wordListFiles.add(list("$name.txt", listOf("$name-word")).path)
        section(activity, "词库")
        click("删除词库")
        click("a.txt")
        controller.goBack()
        // After the removal the page is rebuilt with the "#wordBook" row first, and b.txt, now the
        // first list row, opens its own word.
        assertEquals("单词本", controller.topScreen().page.let { it.items[it.getIndex("#wordBook")].attributes["title"] })
        click("b.txt")
        assertEquals("b-word", word())
    }

    @Test
    fun prepareOrdersInOrderReversedShuffledAndShuffledPerGroup() {
        start()
        val words = listOf("a", "b", "c", "d", "e", "f", "g")
        // Mode 0 keeps file order, 1 reverses it, 2 gives a permutation that differs from file
        // order, and 3 shuffles only inside each group of pageSize words, so sorting each chunk of
        // 3 gives back 0..2, 3..5 and 6.
        assertEquals((0..6).toList(), deck(words, 0).getOrder()!!.toList())
        assertEquals((6 downTo 0).toList(), deck(words, 1).getOrder()!!.toList())
        val shuffled = deck(words, 2).getOrder()!!.toList()
        assertEquals((0..6).toList(), shuffled.sorted())
        assertNotEquals((0..6).toList(), shuffled)
        assertEquals(shuffled, deck(words, 2).getOrder()!!.toList())
        val grouped = deck(words, 3).getOrder()!!.toList()
        assertEquals(listOf(listOf(0, 1, 2), listOf(3, 4, 5), listOf(6)), grouped.chunked(3).map { it.sorted() })
    }

    @Test
    fun pageLabelsAndSizesAcrossGroups() {
        start()
        val deck = deck(listOf("a", "b", "c", "d", "e", "f", "g"), 0)
        // Seven words at three per group make groups of 3, 3 and 1; positions 0, 4 and 6 fall in
        // groups 1, 2 and 3, and sizeOf numbers groups from 1.
        assertEquals(3, deck.getPageCount())
        val labels = listOf(0, 4, 6).map { deck.setPosition(it); PageInfo().also { info -> info.loadFrom(deck) }.label }
        assertEquals(listOf("List 1  3", "List 2  2", "List 3  1"), labels)
        assertEquals(listOf(3, 3, 1), (1..3).map { deck.sizeOf(it) })
    }

    @Test
    fun aBuiltInListAndAFileThatIsNotAList() {
        val activity = start()
        val dict = DictWriter.write(File(dir, "en.dat"), listOf(Triple("kiwi", "", "猕猴桃")))
        controller.openDirectory(2, dir.path, true)
        click(dict.name)
        section(activity, "词库")
        // Set to 1 before opening the built-in list, which then shows "book" out of its 5 words.
        WordPageController.cursorPos2 = 1
        click("基础词汇")
        assertEquals(listOf("基础词汇", "book", 5), listOf(controller.topScreen().page.name, word(), WordPageController.wordList.getCount()))
        assertEquals(2, texts().count { it == "书" })
        section(activity, "词典")
        // Switching sections keeps the dictionary opened earlier as the current one.
        assertEquals(dict.path, WordPageController.currentDict!!.filePath)
        section(activity, "词库")
        File(dir, "bad.jyb").writeText("no list here")
        controller.openWordList(File(dir, "bad.jyb").path)
        // A file with no list content and an empty list file both end in the same "无法读取词库"
        // message.
        assertTrue(message().startsWith("无法读取词库"))
        controller.openWordList(list("empty.txt", listOf()).path)
        assertTrue(message().startsWith("无法读取词库"))
    }
}
