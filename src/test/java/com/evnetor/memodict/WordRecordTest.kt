/*
 * Tests word grading, flags, word books and saved edits, through the UI and through
 * WordPageController.wordList directly. Marks are integers in which 0x80 is the flag and a level
 * sits from bit 3 up, as the values set below show; edits are kept in
 * WordPageController.editedWords and written to edited.txt.
 */
package com.evnetor.memodict

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WordRecordTest : AppTestBase() {
    /**
     * Writes a three-word list, registers it in MemoDict.wordListFiles and opens it from the 词库
     * section.
     */
    private fun openList(activity: MemoDict) {
        File(dir, "three.txt").writeText("apple 苹果\nbanana 香蕉\ncherry 樱桃\n")
        MemoDict.wordListFiles.add(File(dir, "three.txt").path)
        section(activity, "词库")
        click("three.txt")
    }

    private fun tally() = controller.topScreen().page.let { it.items[it.getIndex("tally")].attributes }

    @Test
    fun gradingTwoWordsShowsTheTalliesAndTheFlaggedPick() {
        val activity = start()
        openList(activity)
        click("认识")
        assertEquals(5, MemoDict.getScore("apple"))
        click("下一个")
        click("不认识")
        click("标记")
        // 0x81 is the flag bit 0x80 plus the 1 left by 不认识.
        assertEquals(0x81, MemoDict.getMark("banana"))
        assertEquals("生词 1  掌握 1  标记 1", tally()["title"])
        assertEquals("复习: banana", tally()["subtitle"])
        click("下一个")
        click("学习设置")
        click("复习标记")
        controller.goBack()
        assertEquals("banana", controller.topScreen().page.let { it.items[it.getIndex("word")].attributes["title"] })
        click("取消标记")
        assertEquals(1, MemoDict.getMark("banana"))
        assertEquals("", tally()["subtitle"])
    }

    @Test
    fun unmarkClearsTheFlagAndTheLevelOfUngradedAndKnownWords() {
        start()
        File(dir, "three.txt").writeText("apple\nbanana\ncherry\n")
        val deck = WordPageController.wordList
        deck.load(File(dir, "three.txt").path)
        // Each word is flagged with level 3 (3 shl 3 = 24) and low bits 2, 0 and 5, so apple's
        // mark is 128 + 24 + 2 = 154.
        MemoDict.setMark("apple", 0x80 or (3 shl 3) or 2)
        MemoDict.setMark("banana", 0x80 or (3 shl 3))
        MemoDict.setMark("cherry", 0x80 or (3 shl 3) or 5)
        deck.prepare()
        assertEquals(3, deck.getFlagged())
        assertEquals(3, deck.levelCounts()[3])
        (0..2).forEach { deck.unmark(it) }
        // Unflagging is expected to clear 0x80 everywhere, keep the level for apple (24 + 2 = 26)
        // and clear it for the ungraded banana and the known cherry.
        assertEquals(listOf((3 shl 3) or 2, 0, 5), listOf("apple", "banana", "cherry").map { MemoDict.getMark(it) })
        assertEquals(0, deck.getFlagged())
        // With no word flagged, pickRandom is expected to give -1.
        assertEquals(-1, deck.pickRandom())
    }

    @Test
    fun aWordBookIsImportedAndWordsAreDeletedFromIt() {
        val activity = start()
        File(dir, "book.txt").writeText("apple\nbanana 香蕉\ncherry\n")
        section(activity, "词库")
        click("单词本")
        click("导入单词本")
        controller.openDirectory(4, dir.path, false)
        click("book.txt")
        assertEquals(listOf("apple", "banana", "cherry"), WordPageController.activeWordList.items.toList())
        // Importing takes each line's first word and leaves the file itself unchanged.
        assertEquals("apple\nbanana 香蕉\ncherry\n", File(dir, "book.txt").readText())
        click("删除单词")
        click("banana")
        controller.goBack()
        assertFalse(texts().contains("banana"))
        section(activity, "词典")
        // The deletion is expected on disk after leaving the page, taking banana's whole line with
        // it.
        assertEquals("apple\ncherry\n", File(dir, "book.txt").readText())
    }

    @Test
    fun anEditSurvivesARestartAndAnEditOfAWordNotInTheMapIsNotWritten() {
        val activity = start()
        openList(activity)
        click("编辑")
        type("红苹果", 0)
        type("fruit", 1)
        controller.goBack()
        assertTrue(texts().contains("红苹果"))
        // The edit is written as one line in the app directory; start() below builds a new
        // activity that is expected to read it back.
        assertEquals("apple[]红苹果|fruit\n", File(dir, "edited.txt").readText())
        val again = start()
        assertEquals("红苹果", WordPageController.editedWords["apple"]!!.expl)
        section(again, "词库")
        click("three.txt")
        assertTrue(texts().containsAll(listOf("红苹果", "fruit")))

        val dict = DictWriter.write(File(dir, "en.dat"), listOf(Triple("kiwi", "", "猕猴桃")))
        controller.openDirectory(2, dir.path, true)
        click(dict.name)
        controller.openWordFromDict(0)
        click("编辑")
        type("奇异果", 0)
        controller.goBack()
        assertEquals("奇异果", WordPageController.editedWords["kiwi"]!!.expl)
        // kiwi, opened from a dictionary rather than from the list, keeps its edit in memory but
        // is not written to edited.txt.
        assertFalse(File(dir, "edited.txt").readText().contains("kiwi"))
    }
}
