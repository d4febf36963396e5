/*
 * Checks that choices made on the settings page change the pages and survive a restart, reading
 * the stored values back from WordPageController after start() runs again. A damaged
 * SharedPreferences file named "memodict" is written before start. Bad values then fall back to
 * their defaults while good ones are kept.
 */
package com.evnetor.memodict

import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTestBase() {
    /**
     * Assumes the page background is a plain ColorDrawable.
     */
    private fun background() = (controller.topScreen().rootView.background as ColorDrawable).color

    @Test
    fun aChosenFontSizeAndThemeShowOnThePages() {
        val activity = start()
        section(activity, "设置")
        click("字体大小")
        click("大")
        controller.goBack()
        assertTrue(texts().contains("大"))
        // The "大" size is 22 sp, compared in pixels for the test display.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22f, activity.resources.displayMetrics), textView("主题").textSize)
        click("主题")
        click("夜间")
        controller.goBack()
        section(activity, "词典")
        // The "夜间" theme paints the page background 0xFF202020.
        assertEquals(0xFF202020.toInt(), background())
    }

    private fun textView(text: String): TextView {
        val found = ArrayList<TextView>()
        fun walk(v: android.view.View) { if (v is TextView && v.text == text) found.add(v) else if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(controller.topScreen().rootView)
        return found[0]
    }

    @Test
    fun voiceSettingsAndTheirChoicesSurviveARestart() {
        val activity = start()
        section(activity, "设置")
        click("朗读单词")
        click("朗读拼写")
        click("朗读次数")
        click("3")
        controller.goBack()
        click("朗读间隔")
        click("2秒")
        controller.goBack()
        assertTrue(texts().containsAll(listOf("3", "2秒")))
        section(activity, "词典")
        WordPageController.hintMode = 0
        WordPageController.minIndex = 1
        val again = start()
        // hintMode and minIndex come back as 1 and 3, not the 0 and 1 assigned just before, so
        // start() reloads them from the saved choices.
        assertEquals(listOf(1, 0, 1, 3, 3), WordPageController.let { listOf(it.hintMode, it.gapSize, it.zoomLevel, it.minIndex, it.activeMode) })
        section(again, "设置")
        assertEquals(true, controller.topScreen().page.items[controller.topScreen().page.getIndex("voiceWord")].attributes["checked"])
        click("显示美式音标")
        again.onBackPressed()
        // Pause runs before the restart, and the next start reads the US phonetic choice back as
        // pageIndex 1.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(again)
        start()
        assertEquals(1, WordPageController.pageIndex)
    }

    @Test
    fun theStatusBarToggles() {
        val activity = start()
        section(activity, "设置")
        click("隐藏状态栏")
        assertEquals(1, WordPageController.pageIndexA)
        // The toggle sets pageIndexA and the window's FLAG_FULLSCREEN together, and a second click
        // clears both.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        click("隐藏状态栏")
        assertEquals(0, WordPageController.pageIndexA)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    @Test
    fun aDamagedSettingsFileGivesTheDefaults() {
        // commit writes synchronously, so the values are in place before start; themeIndex is
        // stored with the wrong type and dictList cannot be parsed.
        RuntimeEnvironment.getApplication().getSharedPreferences("memodict", 0).edit()
            .putString("themeIndex", "dark").putInt("minIndex", 4).putString("dictList", "{broken").commit()
        start()
        // The string themeIndex falls back to 0, the well-formed minIndex 4 is kept, and the
        // broken dictList leaves no dictionaries and a dictCount of 1.
        assertEquals(0, WordPageController.themeIndex)
        assertEquals(4, WordPageController.minIndex)
        assertEquals(0, WordPageController.dictList.size)
        assertEquals(1, WordPageController.dictCount)
    }
}
