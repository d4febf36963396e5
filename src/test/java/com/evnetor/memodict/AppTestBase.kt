package com.evnetor.memodict

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.io.File

/**
 * Starts the app under Robolectric on a MemoDict folder of the test's own.
 */
abstract class AppTestBase {
    @get:Rule
    val temp = TemporaryFolder()

    val dir: File by lazy { temp.newFolder("MemoDict") }

    fun start(folder: File = dir): MemoDict {
        RuntimeEnvironment.getApplication().getSharedPreferences("memodict", 0).edit()
            .putString("jybDir", folder.path + "/").commit()
        return Robolectric.buildActivity(MemoDict::class.java).setup().get()
    }

    val controller: WordPageController
        get() = MemoDict.controller

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The texts that the screen shows, in order. */
    fun texts(view: View = MemoDict.activity.findViewById<ViewGroup>(android.R.id.content)!!): List<String> {
        idle()
        if (view.visibility != View.VISIBLE) return listOf()
        if (view is TextView) return listOf(view.text.toString())
        if (view !is ViewGroup) return listOf()
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }
}
