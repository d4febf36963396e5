/*
 * Tests the voice library download and word playback. library() writes voice.dat with DictWriter
 * into a served folder, which AppServerStub or an in-process HttpServer hands out; download() then
 * taps 语音库 and polls the DownloadTask stored on the "#voiceLib" item. MemoDict and
 * WordPageController settings are static and are set directly, and MediaPlayer runs through
 * Robolectric shadows.
 */
package com.evnetor.memodict

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import app.book.DownloadTask
import app.book.WordObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceTest : AppTestBase() {
    private val served by lazy { temp.newFolder("served") }
    private val sound = { word: String -> ("ID3 sound of $word").toByteArray() }

    @Before
    fun everySoundPlays() {
        // Every data source reports a 500 ms duration and no preparation delay, which the ending
        // and replacement of sounds below relies on.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    }

    /**
     * The "?a" and "?b" keys match the d? letter commands checked in the queue test.
     */
    private fun library(): File = DictWriter.writeVoices(File(served, "voice.dat"),
        listOf("?a", "?b", "apple", "banana").map { it to listOf(sound(it)) })

    private fun task() = controller.topScreen().page.let { it.items[it.getIndex("#voiceLib")].attributes["download"] as DownloadTask }

    private fun download(): DownloadTask {
        click("语音库")
        // Waits while the status is 0 or 2, up to 300 rounds of 20 ms, running idle() each round
        // so the page's updates are applied.
        repeat(300) { if (task().status == 0 || task().status == 2) { Thread.sleep(20); idle() } }
        return task()
    }

    @Test
    fun downloadsTheVoiceLibraryAndSpeaksTwoWordsFromIt() {
        library()
        Stub("AppServerStub", served.path).use { stub ->
            val activity = start()
            MemoDict.serverUrl = stub.url
            section(activity, "设置")
            // 6 is the status the test pairs with 下载完成; the library is expected to end up in the
            // app directory, not in the served folder.
            assertEquals(6, download().status)
            assertTrue(texts().contains("下载完成"))
            assertEquals(dir.path + "/voice.dat", MemoDict.voiceLibPath)
            assertTrue(MemoDict.hasVoiceLib)
            WordPageController.hintMode = 1
            for (word in listOf("apple", "banana")) {
                controller.speakWord(WordObject().also { it.word = word })
                assertEquals(1, controller.soundPlayer.playState)
                assertArrayEquals(sound(word), controller.loadVoiceData(word))
            }
            // The queue's next sound takes the place of one that has ended, which is released.
            WordPageController.minIndex = 2
            WordPageController.activeMode = 1
            controller.speakWord(WordObject().also { it.word = "apple" })
            val first = controller.soundPlayer.mediaPlayer!!
            // 600 ms of looper time passes the 500 ms duration, so the first sound completes; the
            // sleep and the second idle give the next sound time to take its place.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            Thread.sleep(600)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            assertNotSame(first, controller.soundPlayer.mediaPlayer)
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        }
    }

    @Test
    fun withoutAVoiceLibraryAWordOpensAndSpeaksNothing() {
        val activity = start()
        val dict = DictWriter.write(File(dir, "en.dat"), listOf(Triple("apple", "", "苹果")))
        section(activity, "设置")
        // These taps toggle the reading settings; with no voice library, opening the word (page 3)
        // is expected to queue no sound.
        click("朗读单词")
        click("朗读拼写")
        section(activity, "词典")
        controller.openDirectory(2, dir.path, true)
        click(dict.name)
        lookUp("apple")
        click("apple")
        assertEquals(listOf(3, 0), listOf(controller.currentPageId(), controller.soundPlayer.commandQueue.size))
    }

    @Test
    fun aPartialDownloadResumesAndAMissingFileFails() {
        val full = library().readBytes()
        Stub("AppServerStub", served.path).use { stub ->
            val activity = start()
            MemoDict.serverUrl = stub.url
            // A 40-byte part sits under the .download name, so the request resumes from byte 40
            // and AppServerStub answers with 206 and the rest; the final file must equal the whole
            // library.
            File(dir, "voice.dat.download").writeBytes(full.copyOf(40))
            section(activity, "设置")
            assertEquals(6, download().status)
            assertArrayEquals(full, File(dir, "voice.dat").readBytes())
            // With both copies gone the stub answers 404, and the test expects status 5 with a
            // FileNotFoundException message.
            File(served, "voice.dat").delete()
            File(dir, "voice.dat").delete()
            section(activity, "设置")
            assertEquals(5, download().status)
            assertTrue(message().startsWith("下载出错:java.io.FileNotFoundException"))
        }
    }

    @Test
    fun aServerThatIgnoresTheRangeSendsTheWholeFileWhichReplacesThePart() {
        val full = library().readBytes()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // This server ignores Range and always sends 200 with the whole file, which is expected to
        // replace the 40-byte part rather than be appended to it.
        server.createContext("/") { it.sendResponseHeaders(200, full.size.toLong()); it.responseBody.use { out -> out.write(full) } }
        server.start()
        try {
            val activity = start()
            MemoDict.serverUrl = "http://127.0.0.1:" + server.address.port
            File(dir, "voice.dat.download").writeBytes(full.copyOf(40))
            section(activity, "设置")
            assertEquals(6, download().status)
            assertArrayEquals(full, File(dir, "voice.dat").readBytes())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun withoutANetworkTheDownloadDoesNotStart() {
        val activity = start()
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the tap is expected to show a toast and leave the task at status
        // 0.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        section(activity, "设置")
        click("语音库")
        assertEquals("需要联网才能下载文件", nextToast())
        assertEquals(0, task().status)
    }

    @Test
    fun aWordWithoutVoiceDataPlaysNothing() {
        val file = library()
        start()
        MemoDict.voiceLibPath = file.path
        MemoDict.loadVoiceLib()
        assertNull(controller.loadVoiceData("cherry"))
        controller.soundPlayer.playNowFromDatabase("cherry")
        assertNull(controller.soundPlayer.mediaPlayer)
        assertEquals(0, controller.soundPlayer.playState)
    }

    @Test
    fun theQueueSpellsLettersRepeatsAndMapsEncoding2Ids() {
        start()
        val player = WordSoundPlayer()
        val word = WordObject().also { it.word = "Ab-c"; it.index = 5 }
        // Without a voice library the three letters of Ab-c, hyphen skipped, give a0, a1 and a2;
        // queueWord(word, 1, 2) adds e5 twice and queueWord(word, 2, 1) adds c5 once, 5 being the
        // word's index.
        player.queueLetterSounds(word)
        player.queueWord(word, 1, 2)
        player.queueWord(word, 2, 1)
        assertEquals(listOf("a0", "a1", "a2", "e5", "e5", "c5"), player.commandQueue.toList())
        MemoDict.hasVoiceLib = true
        player.commandQueue.clear()
        player.queueLetterSounds(word)
        // With a voice library each letter becomes d? plus the lowercase letter.
        assertEquals(listOf("d?a", "d?b", "d?c"), player.commandQueue.toList())
        MemoDict.hasVoiceLib = false
        player.commandQueue.clear()

        // Each file is paired with the locate(pageNumber, sub) calls that e5, c5 and a3 are
        // expected to make, in order.
        for ((file, expected) in listOf(
            DictWriter.write(File(dir, "voice2.dat"), (0 until 40).map { Triple("w%02d".format(it), "", "") }) to listOf(36 to -1, 37 to -1, 3 to -1),
            library() to listOf(31 to 0, 31 to 1, 3 to 0))) {
            val asked = ArrayList<Pair<Int, Int>>()
            // The subclass records every locate call while still doing the real lookup.
            MemoDict.voicePlayer = object : DictFileReader(file.path) {
                override fun locate(pageNumber: Int, sub: Int): Array<Any> = super.locate(pageNumber, sub).also { asked.add(pageNumber to sub) }
            }.also { it.load(true) }
            player.commandQueue.addAll(listOf("e5", "c5", "a3"))
            for (n in 1..3) {
                // The last sound's thread is through once its lock is free; a word waiting behind a playing one is dropped.
                synchronized(player) { player.playState = 0 }
                player.startNext()
                // Waits up to 2 s for the n-th locate call before starting the next command.
                repeat(100) { if (asked.size < n) Thread.sleep(20) }
            }
            assertEquals(expected, asked)
        }
    }
}
