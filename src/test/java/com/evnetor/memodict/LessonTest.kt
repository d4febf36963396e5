/*
 * Exercises the lesson reader: lessons in LRC, SRT, MBK, text and JYB form are written into the
 * test folder, then opened through the file browser or parsed directly with DictFile and checked
 * by entry count, times, texts and chapters. Playback runs on Robolectric's ShadowMediaPlayer,
 * which only prepares data sources registered with media info, so lrc() also writes and registers
 * one.mp3 next to its lesson. Seeks and automatic line tracking are checked by reading the player
 * position and WordPageController.currentEntry after advancing the main looper's clock.
 */
package com.evnetor.memodict

import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LessonTest : AppTestBase() {
    private fun lrc(): File {
        val file = File(dir, "one.lrc")
        // A title tag, then two timed lines, each followed by its translation line.
        file.writeText("[ti:Lesson One]\n[00:01.00]Hello world\n你好世界\n[00:03.50]Good morning\n早上好\n")
        val audio = File(dir, "one.mp3")
        audio.writeBytes(ByteArray(16))
        // ShadowMediaPlayer does not read the bytes; this MediaInfo of 10000 ms with no
        // preparation delay is what lets the player prepare the path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.path), ShadowMediaPlayer.MediaInfo(10000, 0))
        return file
    }

    private fun openReader(file: File) {
        start()
        // Directory type 7 in open mode; two clicks on the name open the reader.
        controller.openDirectory(7, file.parent, true)
        click(file.name)
        click(file.name)
    }

    /**
     * Throws a NullPointerException while no audio has been loaded.
     */
    private fun player(): MediaPlayer = controller.soundPlayer.mediaPlayer!!

    @Test
    fun addsAndOpensAnLrcLessonAndSeeksToTheSecondLine() {
        val file = lrc()
        start()
        controller.showSection(controller.buildLessonPage())
        click("添加课件")
        controller.openDirectory(7, dir.path, false)
        click("one.lrc")
        // In the add browser the first click only records the path; the second click opens the
        // lesson.
        assertEquals(listOf(file.path), WordPageController.lessonFiles)
        click("one.lrc")
        assertEquals(listOf("Lesson One", "Hello world", "你好世界"), texts().takeLast(3))
        click("下一句")
        assertEquals(listOf("下一句", "搜索", "全文", "Good morning", "早上好"), texts().takeLast(5))
        click("Good morning")
        // Tapping a line seeks to its [00:03.50] tag, 3500 ms, and starts playback.
        assertEquals(3500, player().currentPosition)
        assertTrue(player().isPlaying)
        click("上一句")
        // Going back a line seeks to 1000 ms, and 600 ms of playback on the looper clock brings
        // the position to 1600.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(listOf(0, 1600), listOf(WordPageController.currentEntry, player().currentPosition))
    }

    @Test
    fun playbackInOneListFollowsThePlayingPosition() {
        val file = lrc()
        openReader(file)
        click("全文")
        click("Hello world")
        assertEquals(1000, player().currentPosition)
        // After 3000 ms of playback from 1000 the position is 4000, past the second line's 3500,
        // so the current entry follows to 1.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(1, WordPageController.currentEntry)
    }

    @Test
    fun srtCuesCloseOverlapsAndDropCuesThatStartTooEarly() {
        val file = File(dir, "two.srt")
        // Cue 2 starts at 1.8 s, inside cue 1, and cue 3 starts at 1.5 s, before cue 2.
        file.writeText("1\n00:00:01,000 --> 00:00:02,000\nHello\n你好\n\n2\n00:00:01,800 --> 00:00:03,000\nWorld\n世界\n\n3\n00:00:01,500 --> 00:00:04,000\nLate\n")
        val dict = DictFile(file.path)
        // The third cue is dropped for starting before the cue ahead of it, leaving 2 entries.
        assertEquals(2, dict.getTotalCount())
        dict.loadEntry(0)
        // Cue 1's end is cut from 2.000 to 1.800, the start of the next cue, and times print with
        // a dot before the milliseconds.
        assertEquals("00:00:01.000-00:00:01.800", dict.time)
        assertEquals("Hello\n", dict.original)
        assertEquals("你好\n", dict.getTranslation())
        // 2500 ms lies inside the second cue, 1800 to 3000.
        assertEquals(1, dict.findEntryByTime(2500))
    }

    @Test
    fun mbkBlocksAndTxtAudioSectionsAndChapters() {
        val mbk = File(dir, "three.mbk")
        mbk.writeText("<TITLE=Unit 1>\n<TIME=1.0><ORG>One</ORG>\n\n<CHP=Part B>\n\n<TIME=2.5><ORG>Two</ORG>\n<TRL>二</TRL>\n")
        openReader(mbk)
        assertEquals(listOf("Unit 1", "One"), texts().takeLast(2))
        val m = DictFile(mbk.path)
        assertEquals(2, m.getTotalCount())
        // The title and the CHP tag each begin a page, and pageIndexes holds the first entry of
        // each, 0 and 1.
        assertEquals(listOf("Unit 1", "Part B"), m.pageTexts!!.toList())
        assertEquals(listOf(0, 1), m.pageIndexes!!.toList())
        m.loadEntry(0)
        // An MBK entry ends where the next timed entry starts, 2.5.
        assertEquals("1.0-2.5", m.time)
        m.loadEntry(1)
        assertEquals("Two", m.original)
        assertEquals("二", m.getTranslation())

        val untimed = File(dir, "five.mbk")
        untimed.writeText("<TITLE=Notes>\nNo times here\n")
        controller.openDirectory(7, dir.path, true)
        click(untimed.name)
        click(untimed.name)
        // A lesson without time tags still opens, with no entries.
        assertEquals(listOf(untimed.path, 0), WordPageController.activeLesson!!.let { listOf(it.filePath, it.getTotalCount()) })

        val txt = File(dir, "four.txt")
        txt.writeText("<TITLE>Story\nIntro line\n<AUDIO>\n[00:02.00]Timed line\n翻译\nloose")
        val t = DictFile(txt.path)
        assertEquals('B', t.type)
        // A text file with <TITLE> and <AUDIO> tags reads as type 'B' with 3 entries, the timed
        // line being entry 2.
        assertEquals(3, t.getTotalCount())
        assertEquals(listOf("Story"), t.pageTexts!!.toList())
        t.loadEntry(2)
        assertEquals("Timed line", t.original)
        assertEquals("翻译", t.getTranslation())
        // For 2 the call returns 2000, the [00:02.00] tag of entry 2 in milliseconds.
        assertEquals(2000, t.getEntryIndexForTime(2))
    }

    @Test
    fun aSearchOfTheOpenLessonOpensTheEntryFound() {
        openReader(lrc())
        click("搜索")
        // The query is in capitals; matching ignores case, and the result row marks the matched
        // word with 【】 and appends the translation.
        type("MORNING")
        click("搜索")
        assertEquals(listOf("Good 【morning】 早上好"), controller.topScreen().page.items.drop(3).map { it.attributes["title"] })
        click("Good 【morning】 早上好")
        // Opening a result returns to the reader, page 7, on entry 1 and seeks to its 3500 ms.
        assertEquals(7, controller.currentPageId())
        assertEquals(1, WordPageController.currentEntry)
        assertEquals(3500, player().currentPosition)
    }

    @Test
    fun removedLessonsLeaveTheListWhenThePageIsLeft() {
        lrc()
        File(dir, "two.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\nHello\n")
        start()
        // Adds every file of the folder: one.lrc, one.mp3 and two.srt.
        controller.addWareFile(dir.path)
        controller.showSection(controller.buildLessonPage())
        click("删除课件")
        click("one.lrc")
        // The removal only takes effect when the page is left; until then all three paths stay
        // listed.
        assertEquals(3, WordPageController.lessonFiles.size)
        controller.goBack()
        assertEquals(listOf("one.mp3", "two.srt"), WordPageController.lessonFiles.map { File(it).name })
        assertFalse(texts().contains("one.lrc"))
    }

    @Test
    fun anAudioLessonPlaysFromItsStart() {
        lrc()
        openReader(File(dir, "one.mp3"))
        click("播放")
        // An audio file on its own starts playing at 0 ms.
        assertEquals(0, player().currentPosition)
        assertTrue(player().isPlaying)
    }

    @Test
    fun aLockedJybLessonShowsNoPages() {
        // A 'b' format file with this payload opens with no pages, a null page list and no chapter
        // rows.
        val file = DictWriter.write(File(dir, "locked.jyb"), listOf(Triple("x", "", "")), format = 'b', payload = ByteArray(64) { 0x41 })
        openReader(file)
        val dict = WordPageController.activeLesson!!
        assertEquals(0, dict.pageCount)
        assertNull(dict.pageTexts)
        assertTrue(controller.topScreen().page.items.none { it.name.startsWith("chapter") })
    }
}
