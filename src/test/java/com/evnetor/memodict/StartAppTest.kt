/*
 * Starts the app once and records its first screen, checking that exactly one page, the main one,
 * is shown.
 */
package com.evnetor.memodict

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command: launches the app on the MemoDict folder named by -Dmemodict.dir (a new one
 * when none is named), prints the rows of the screen it shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartAppTest : AppTestBase() {
    @Test
    fun startsOnTheDictionaryPage() {
        val given = System.getProperty("memodict.dir")
        // A blank property, or one still holding an unexpanded "${" placeholder, falls back to the
        // test folder.
        val folder = if (given.isNullOrBlank() || given.startsWith("\${")) dir else File(given)
        val activity = start(folder)
        assertEquals(1, controller.pages.size)
        assertEquals(WordPageController.MAIN_PAGE, controller.currentPageId())
        val rows = texts()
        rows.forEach { println("| $it") }
        assertTrue(rows.contains("词典"))
        val root = activity.findViewById<View>(android.R.id.content)!!.rootView
        // Native graphics mode and the 360x640 dp qualifiers give the root a real size to draw at.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and quality 100 is passed for the PNG.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
