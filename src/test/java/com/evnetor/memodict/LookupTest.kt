/*
 * Checks dictionary lookup end to end. DictWriter builds small dictionary files in the test
 * folder, which are added through the menu and file browser, and words are then looked up through
 * the UI helpers. A lookup lands on an entry whose index is read from the top page's "wordId"
 * extra. Each entry found is recorded in WordPageController.historyWords, newest first. Other
 * tests cover tapping a word in a definition, the history list, switching between two
 * dictionaries, HTML definitions and a file that is not a dictionary.
 */
package com.evnetor.memodict

import android.text.Spanned
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LookupTest : AppTestBase() {
    /**
     * Kept in alphabetical order, so the entry indexes are apple 0, apricot 1, banana 2, cherry 3,
     * fruit 4 and grape 5.
     */
    private val words = listOf(
        Triple("apple", "5Ap(E)l", "苹果 a round fruit"),
        Triple("apricot", "", "杏"),
        Triple("banana", "bE5nB:nE", "香蕉"),
        Triple("cherry", "", "樱桃 a small fruit"),
        Triple("fruit", "", "水果"),
        Triple("grape", "", "葡萄")
    )

    /** Adds a dictionary the way a user does: menu, dictionary management, file browser. */
    private fun addDictionary(file: File) {
        click("更多")
        choose("词典管理")
        click("添加词典")
        // Type 2 browses for dictionaries; with false a click on the file adds it, as the "✓
        // en.dat" row afterwards shows.
        controller.openDirectory(2, file.parent, false)
        click(file.name)
    }

    @Test
    fun looksTwoWordsUpFromTheStartAndOpensOne() {
        start()
        addDictionary(DictWriter.write(File(dir, "en.dat"), words))
        assertTrue(texts().contains("✓ en.dat"))
        controller.goBack()
        lookUp("banana")
        lookUp("cherry")
        // cherry is entry 3, and the history keeps the newest lookup first.
        assertEquals(3, controller.topScreen().page.extras["wordId"])
        assertEquals(listOf("cherry", "banana"), WordPageController.historyWords)
        click("cherry")
        assertEquals(listOf("cherry", "cherry", "樱桃 a small fruit"), texts().filter { it.contains("cherry") || it.contains("樱桃") })
    }

    @Test
    fun aWordNotInTheDictionaryLandsOnTheNearestEntryAcrossIndexPages() {
        start()
        // perPage 2 spreads the six entries over three index pages: apple and apricot, banana and
        // cherry, fruit and grape.
        addDictionary(DictWriter.write(File(dir, "en.dat"), words, perPage = 2))
        controller.goBack()
        // bananas sorts after banana and before cherry, so the lookup lands on cherry, and the
        // history records the entry found, not the typed text.
        lookUp("bananas")
        assertEquals(listOf("cherry"), WordPageController.historyWords)
        lookUp("grape")
        assertEquals(5, controller.topScreen().page.extras["wordId"])
        // Matching ignores case: apricots sorts after apricot, so the nearest entry is banana at
        // 2.
        lookUp("Apricots")
        assertEquals(2, controller.topScreen().page.extras["wordId"])
    }

    @Test
    fun aTapOnAWordOfADefinitionLooksItUp() {
        start()
        addDictionary(DictWriter.write(File(dir, "en.dat"), words))
        controller.openWordFromDict(3)
        idle()
        val definition = controller.topScreen().rootView.let { root ->
            val v = ArrayList<TextView>()
            // Collects every TextView whose text starts with the definition; v[0] is the first one
            // found.
            fun walk(x: android.view.View) { if (x is TextView && x.text.toString().startsWith("樱桃")) v.add(x) else if (x is android.view.ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i)) }
            walk(root); v[0]
        }
        // The words of the definition carry HighlightClickSpan; clicking the span that covers
        // exactly "fruit" opens that word as a new page.
        val spans = (definition.text as Spanned).getSpans(0, definition.text.length, HighlightClickSpan::class.java)
        spans.first { (definition.text as Spanned).let { t -> t.substring(t.getSpanStart(it), t.getSpanEnd(it)) } == "fruit" }.onClick(definition)
        assertEquals("fruit", controller.topScreen().page.name)
        assertEquals(4, controller.pages.size)
    }

    @Test
    fun historyListsAfterReturningWithAnEmptyFieldAndClears() {
        start()
        addDictionary(DictWriter.write(File(dir, "en.dat"), words))
        controller.goBack()
        lookUp("apple")
        lookUp("grape")
        // The field is emptied before a word is opened, so on the way back the page lists the
        // history, newest first, with the clear row last.
        type("")
        controller.openWordFromDict(0)
        controller.goBack()
        assertEquals(listOf("grape", "apple", "清除历史记录"), texts().takeLast(3))
        click("清除历史记录")
        assertEquals(0, WordPageController.historyWords.size)
        // Once the history is cleared, the page shows the word list again, including banana.
        assertTrue(texts().contains("banana"))
    }

    @Test
    fun aDictChoiceSwitchesTheDictionaryAndSearchesAgain() {
        start()
        addDictionary(DictWriter.write(File(dir, "en.dat"), words))
        controller.goBack()
        // fr.dat carries its title in its payload: length-prefixed UTF-16LE at offset 2.
        val titled = byteArrayOf(0, 0, 10, 0) + "法汉小词典".toByteArray(Charsets.UTF_16LE)
        addDictionary(DictWriter.write(File(dir, "fr.dat"), listOf(Triple("chat", "", "猫"), Triple("chien", "", "狗")), payload = titled))
        // The title read from the payload replaces the file name in the list.
        assertTrue(texts().contains("✓ 法汉小词典"))
        controller.goBack()
        lookUp("cherry")
        // In the second dictionary cherry sorts between chat and chien, so the lookup lands on
        // chien, entry 1.
        assertEquals(1, controller.topScreen().page.extras["wordId"])
        click("更多")
        // Choosing en.dat makes it current as index 0 and repeats the lookup, which finds cherry
        // at 3.
        choose("en.dat")
        assertEquals(0, WordPageController.currentWordIndex)
        assertEquals(3, controller.topScreen().page.extras["wordId"])
        click("更多")
        choose("词典管理")
        click("法汉小词典")
        assertEquals(1, WordPageController.currentWordIndex)
        assertTrue(texts().contains("✓ 法汉小词典"))
    }

    @Test
    fun kingsoftPhoneticSpansOfAnHtmlDefinitionBecomeIpa() {
        start()
        val html = listOf(Triple("apple", "", "<b>apple</b> <font face=\"Kingsoft Phonetic Plain, Tahoma\">5Ap(E)l</font><br>苹果 &amp; 果"))
        addDictionary(DictWriter.write(File(dir, "h.dat"), html, html = true))
        // Tags are removed, <br> becomes a newline, &amp; becomes &, and the text set in the
        // Kingsoft Phonetic font is turned into IPA.
        assertEquals("apple ˈæp(ə)l\n苹果 & 果", WordPageController.currentDict!!.readEntry(0).definition)
        // The same conversion on its own; the expected text swaps its apostrophe for the IPA
        // stress mark.
        assertEquals("bə'nɑːnə".replace('\'', 'ˈ'), MemoDict.phoneticToIpa("bE5nB:nE"))
    }

    @Test
    fun aFileThatIsNotADictionaryGivesItsErrorInsteadOfAPage() {
        start()
        File(dir, "bad.dat").writeText("not a dictionary")
        addDictionary(File(dir, "bad.dat"))
        // The error shows as a message, and no dictionary is added.
        assertTrue(message().contains("格式不对"))
        assertEquals(0, WordPageController.dictList.size)
    }
}
