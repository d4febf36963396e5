/*
 * Drives the translate page through the AppTestBase helpers, pointing MemoDict.translatorUrl at a
 * TranslatorStub process or at the address Stub.closedPort() gives; the language choices live in
 * WordPageController's static fields.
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
class TranslateTest : AppTestBase() {
    private fun openTranslatePage() {
        start()
        click("更多")
        choose("翻译")
    }

    private fun translate(text: String) {
        type(text)
        click("翻译")
        // Polls isTranslating up to 300 times at 20 ms, about 6 s in all, then runs idle() before
        // the page is read.
        repeat(300) { if (MemoDict.isTranslating) Thread.sleep(20) }
        idle()
    }

    private fun result() = controller.topScreen().page.let { it.items[it.getIndex("desText")].attributes["title"] }

    @Test
    fun translatesTwoTextsThroughTheTranslator() {
        val glossary = File(dir, "glossary.txt")
        // Only en_US to zh_CN entries exist, so the expected Chinese output relies on the swap
        // below making English the source.
        glossary.writeText("en_US\tzh_CN\thello\t你好\nen_US\tzh_CN\tworld\t世界\nen_US\tzh_CN\tgood\t好\n")
        Stub("TranslatorStub", glossary.path).use { stub ->
            openTranslatePage()
            MemoDict.translatorUrl = stub.url + "/translate"
            click("互换")
            // TranslatorStub lowercases each word before the lookup, so "Hello" matches "hello".
            translate("Hello world")
            assertTrue(texts().contains("你好 世界"))
            translate("good world")
            assertEquals("好 世界", result())
        }
    }

    @Test
    fun aLanguageChoiceAndSwapExchangeLanguagesAndTexts() {
        openTranslatePage()
        click("源语言")
        click("日语")
        controller.goBack()
        assertEquals("ja_JP", WordPageController.languageCode)
        assertTrue(texts().containsAll(listOf("日语", "英语")))
        WordPageController.lastFilePath = "译文"
        WordPageController.lastDirectory = "原文"
        click("互换")
        // The swap is expected to exchange languageCode and lastFileName, and to move
        // lastFilePath's text into srcText and lastDirectory's into the result.
        assertEquals(listOf("en_US", "ja_JP"), listOf(WordPageController.languageCode, WordPageController.lastFileName))
        assertEquals(listOf("英语", "日语"), listOf("srcLanguage", "desLanguage").map { n -> controller.topScreen().page.let { it.items[it.getIndex(n)].attributes["subtitle"] } })
        assertEquals("译文", controller.topScreen().page.getText("srcText"))
        assertEquals("原文", result())
    }

    @Test
    fun anEmptyTextSendsNoRequestAndADownTranslatorGivesTheErrorText() {
        openTranslatePage()
        MemoDict.translatorUrl = Stub.closedPort() + "/translate"
        // An empty text is expected to start no request and to leave the result empty.
        translate("")
        assertFalse(MemoDict.isTranslating)
        assertEquals("", result())
        translate("hello")
        assertEquals("发生网络错误！翻译失败。", result())
        assertEquals(0, MemoDict.sequenceNo)
    }
}
