/*
 * Tests the search page of an open dictionary, both through the UI and through MemoDict's search
 * functions directly. openSearch writes a four-word dictionary, opens it and picks "搜索" from the
 * menu. results() reads the titles of the rows that follow the first three items of the page.
 */
package com.evnetor.memodict

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTestBase() {
    private val words = listOf(
        Triple("apple", "", "苹果 a fruit"),
        Triple("banana", "", "香蕉 a fruit"),
        Triple("pineapple", "", "菠萝"),
        Triple("zebra", "", "斑马")
    )

    private fun openSearch() {
        start()
        val file = DictWriter.write(File(dir, "en.dat"), words)
        // Opened with true, so a single click opens the dictionary.
        controller.openDirectory(2, dir.path, true)
        click("en.dat")
        click("更多")
        choose("搜索")
    }

    private fun results() = controller.topScreen().page.items.drop(3).map { it.attributes["title"] }

    @Test
    fun searchesByWordAndByExplanationAndOpensAResult() {
        openSearch()
        type("apple")
        click("搜索单词")
        // A word search matches any part of a word, so pineapple comes along with apple.
        assertEquals(listOf("apple", "pineapple"), results())
        type("fruit")
        click("搜索解释")
        assertEquals(listOf("apple", "banana"), results())
        click("banana")
        assertEquals("banana", controller.topScreen().page.name)
    }

    @Test
    fun noMatchListsNothingAndAnEmptyTextKeepsTheResults() {
        openSearch()
        // Matching ignores case.
        type("ZEB")
        click("搜索单词")
        assertEquals(listOf("zebra"), results())
        type("")
        // An empty text leaves the previous results in place.
        click("搜索解释")
        assertEquals(listOf("zebra"), results())
        type("kiwi")
        click("搜索单词")
        assertEquals(listOf<String>(), results())
    }

    @Test
    fun theSearchFindsTheFirstAndLastEntriesAndStopsAtTheEnd() {
        openSearch()
        val dict = WordPageController.currentDict
        // Each call returns the first match at or after the start index: from 1, apple is passed
        // and pineapple at 2 is found; from 4, past the last entry, the result is null, and a null
        // dictionary also gives null.
        assertEquals(0, MemoDict.findWordContaining(dict, "app", 0)!!.index)
        assertEquals(2, MemoDict.findWordContaining(dict, "app", 1)!!.index)
        assertEquals(3, MemoDict.findExplanationContaining(dict, "斑马", 0)!!.index)
        assertNull(MemoDict.findExplanationContaining(dict, "斑马", 4))
        assertNull(MemoDict.findWordContaining(null, "a", 0))
    }
}
