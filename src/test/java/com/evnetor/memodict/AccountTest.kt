/*
 * Drives the account and update features through the settings section against an AppServerStub run
 * on the test's folder, or against Stub.closedPort() when the server must be down. Each test
 * starts the app, points MemoDict.serverUrl at the server, and then reads the outcome from toasts,
 * dialogs and MemoDict's static fields. Network answers arrive from another thread, so results are
 * read by polling through nextToast or a dialog wait.
 */
package com.evnetor.memodict

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTestBase() {
    /**
     * Rewrites app.json in the folder handed to the stub, so each update check in a test can see a
     * different offered version.
     */
    private fun appJson(version: String) = File(dir, "app.json").writeText(
        """{"appVersion":"$version","appVersionDesc":"修正","appURL":"http://127.0.0.1/app/MemoDict.apk","appDesc":"词典"}""")

    @Test
    fun signsInWithAWrongThenARightPasswordAndGetsNoVip() {
        // One tab-separated user and password per line; it is written before the stub starts.
        File(dir, "users.txt").writeText("ann\tsecret\n")
        Stub("AppServerStub", dir.path).use { stub ->
            val activity = start()
            // Set after start(), so the activity already exists and no request has been sent yet.
            MemoDict.serverUrl = stub.url
            section(activity, "设置")
            click("用户登录")
            // Field 0 is the user name and field 1 the password, counted in the order type()
            // collects EditTexts.
            type("ann", 0)
            type("wrong", 1)
            click("登录")
            assertEquals("用户名或密码错误！", nextToast())
            type("secret", 1)
            click("登录")
            assertEquals("不是VIP用户，需要购买VIP会员。 ", nextToast())
            // Leaving the login screen must keep auto backup off and settings.entries[4] empty for
            // a non-VIP user, yet the user id stays stored.
            controller.goBack()
            assertFalse(MemoDict.autoBackup)
            assertNull(MemoDict.settings.entries[4])
            assertEquals("ann", MemoDict.userId)
        }
    }

    @Test
    fun theUpdateCheckOffersANewerVersionAndNotAnOlderOne() {
        Stub("AppServerStub", dir.path).use { stub ->
            val activity = start()
            MemoDict.serverUrl = stub.url
            section(activity, "设置")
            appJson("9.9")
            click("检查更新")
            // The check answers off the main thread, so this waits up to 200 × 20 ms = 4 s for the
            // dialog, idling the looper each round.
            repeat(200) { if (ShadowDialog.getLatestDialog() == null) { Thread.sleep(20); idle() } }
            assertEquals("MemoDict.apk 9.9", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title.toString())
            appJson("0.5")
            click("检查更新")
            assertEquals("当前版本是最新版本", nextToast())
        }
    }

    @Test
    fun aServerThatIsDownAndNoNetworkGiveTheirToasts() {
        val activity = start()
        // With a server that cannot be reached, the check gets as far as a request and reports a
        // network access error.
        MemoDict.serverUrl = Stub.closedPort()
        section(activity, "设置")
        click("检查更新")
        assertTrue(nextToast().startsWith("网络访问错误"))
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the toast changes, so connectivity is checked before any request
        // is made.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        click("检查更新")
        assertEquals("需要联网才能检查更新", nextToast())
    }

    @Test
    fun theLoginEncodingIsItsOwnInverse() {
        val json = """{"u":"Ann","p":"s3cret","d":"09"}"""
        val encoded = WordPageController.decodeText(json)
        assertEquals("""{"h":"Naa","c":"f8perg","q":"54"}""", encoded)
        assertEquals(json, WordPageController.decodeText(encoded))
    }
}
