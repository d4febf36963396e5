/*
 * Tests backup, restore, word export and the automatic backup against files in the test folder.
 * Backups are the files whose names start with "record". Restore is checked by changing word
 * marks, WordPageController.minIndex and edited.txt after a backup, then reading back the saved
 * values.
 */
package com.evnetor.memodict

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest : AppTestBase() {
    private fun backups() = dir.listFiles()!!.filter { it.name.startsWith("record") }

    @Test
    fun aRestoreBringsBackTheSettingsAndTheWordRecords() {
        val activity = start()
        // 0x83 is stored whole and must come back unchanged after the restore.
        MemoDict.setMark("apple", 0x83)
        File(dir, "edited.txt").writeText("apple[]红苹果|\n")
        section(activity, "设置")
        click("朗读次数")
        // This option is read back after the restore as WordPageController.minIndex == 2.
        click("2")
        controller.goBack()
        click("备份与恢复")
        click("备份数据")
        assertTrue(nextToast().startsWith("数据已备份到" + dir.path + "/record"))
        MemoDict.setMark("apple", 1)
        WordPageController.minIndex = 5
        File(dir, "edited.txt").writeText("apple[]青苹果|\n")
        click("恢复数据")
        // Only one backup exists in the folder at this point, so the first file found is the one
        // just made.
        click(backups()[0].name)
        assertEquals(0x83, MemoDict.getMark("apple"))
        assertEquals(2, WordPageController.minIndex)
        assertEquals("红苹果", WordPageController.editedWords["apple"]!!.expl)
        // A successful restore returns to the main page.
        assertEquals(WordPageController.MAIN_PAGE, controller.currentPageId())
        assertEquals("数据已恢复", message())
    }

    @Test
    fun exportsGradesOneAndThreeAndADamagedBackupChangesNothing() {
        val activity = start()
        MemoDict.setMark("apple", 1)
        // The result shows that pear's 0x0B is exported to words3.txt together with plum's 3,
        // while apple's 1 goes alone to words1.txt.
        MemoDict.setMark("pear", 0x0B)
        MemoDict.setMark("plum", 3)
        section(activity, "设置")
        click("备份与恢复")
        click("导出单词")
        // The export shows two toasts from another thread, so this waits up to 300 × 20 ms for
        // both.
        repeat(300) { if (ShadowToast.shownToastCount() < 2) { Thread.sleep(20); idle() } }
        assertTrue(ShadowToast.showedToast("已导出1个单词到" + dir.path + "/words1.txt"))
        assertTrue(ShadowToast.showedToast("已导出2个单词到" + dir.path + "/words3.txt"))
        assertEquals("pear\nplum\n", File(dir, "words3.txt").readText())
        // Both a truncated settings object and an empty object must be rejected as damaged.
        for (text in listOf("{\"settings\":", "{}")) {
            File(dir, "record1.dat").writeText(text)
            controller.openDirectory(3, dir.path, true)
            click("record1.dat")
            assertTrue(message().startsWith("备份文件已损坏"))
        }
        // Plum's mark is unchanged, so a rejected file leaves the records as they were.
        assertEquals(3, MemoDict.getMark("plum"))
    }

    @Test
    fun theAutomaticBackupRunsOnceItsIntervalHasPassed() {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("memodict", 0)
        // One hour since the last backup is too soon for interval index 1, so the first start
        // makes no backup.
        preferences.edit().putInt("autoBackupIndex", 1).putLong("lastBackup", System.currentTimeMillis() - 3600000).commit()
        start()
        assertEquals(0, backups().size)
        // Two days later the second start makes exactly one backup.
        preferences.edit().putLong("lastBackup", System.currentTimeMillis() - 2 * 86400000L).commit()
        start()
        assertEquals(1, backups().size)
    }
}
