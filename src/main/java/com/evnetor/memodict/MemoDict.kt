/*
 * Runs the app's activity and holds its process-wide state. onCreate wires up the controller and
 * loads the saved settings into the companion's fields and into WordPageController's. It then
 * opens the voice library, runs an automatic backup when one is due, and shows the dictionary
 * page. Settings are saved on pause and after each mark change, through lists of property
 * references, so loading and saving share the same names and defaults. The companion also handles
 * dictionary search, word records, backup and restore, and starting and showing translations.
 */
package com.evnetor.memodict

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Environment
import android.provider.Settings.Secure
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import app.book.DictObject
import app.book.PageInfo
import app.book.PageState
import app.book.TextReader
import app.book.WordObject
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.io.InputStream
import java.util.Random
import java.util.Vector
import kotlin.reflect.KMutableProperty0

/**
 * The app's settings that the file readers share; entry 4 is the registration code that unlocks
 * encrypted courseware.
 */
class Settings {
    /**
     * Five slots, all null until they are set; applyRegistration fills slot 4 from extraCode.
     */
    @JvmField
    val entries = Vector<Any?>(listOf(null, null, null, null, null))
}

/**
 * The launcher activity: loads the settings, checks the MemoDict folder and shows the dictionary
 * page; the options menu opens the other sections.
 */
class MemoDict : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity and controller are set first, because the companion's helpers, from
        // preferences() to showMessage, go through them.
        activity = this
        controller = WordPageController(this)
        AppUtil.initStorage(this)
        // loadSettings falls back to external storage when AppUtil.internalStoragePath is null.
        loadSettings()
        deviceCode = Secure.getString(contentResolver, Secure.ANDROID_ID) ?: ""
        CrashHandler.getInstance().init(this)
        // The status bar shows only when pageIndexA is 0; any other value makes the window full
        // screen.
        applyStatusBar(WordPageController.pageIndexA == 0)
        applyFontSize()
        val message = FileStore.checkDirectory(jybDir)
        loadVoiceLib()
        // Choice 2 is 7 days, and 7 × 86400000 gives 604800000 ms; choice 0 gives 0, which turns
        // automatic backup off.
        val interval = AUTO_BACKUP_DAYS[WordPageController.autoBackupIndex] * 86400000L
        // A backup runs only when the folder check returned no message and the last backup is at
        // least one interval old. With no saved time, the default of 0 makes a backup due at once.
        if (message == null && interval > 0 && System.currentTimeMillis() - preferences().getLong("lastBackup", 0) >= interval) backupData()
        controller.selectDict(WordPageController.currentWordIndex)
        controller.showSection(controller.createMainPage())
        // The folder check's message is shown only after the main page is in place.
        if (message != null) controller.showMessage(message)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu titles are the section names, which onOptionsItemSelected matches to choose a
        // page.
        for (section in SECTIONS) menu.add(section)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Matching is done on the title text, so these strings must equal the ones in SECTIONS.
        when (item.title) {
            "词典" -> controller.showSection(controller.createMainPage())
            "课件" -> controller.showSection(controller.buildLessonPage())
            "设置" -> controller.showSection(controller.createSettingsPage())
            "词库" -> controller.showSection(controller.createWordListsPage())
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When only one page is left, that page gets "#back" before the activity handles the key
        // itself.
        if (controller.pages.size > 1) controller.goBack() else {
            controller.topScreen().page.listener(mapOf("name" to "#back"))
            super.onBackPressed()
        }
    }

    fun applyStatusBar(show: Boolean) {
        if (show) window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun refreshLayout() {
        window.decorView.requestLayout()
    }

    /** Sets the rows' text size from the font size setting. */
    fun applyFontSize() {
        // fontSizeIndex picks a size from FONT_SIZES, so index 2 gives 22 sp; initMetrics then
        // recomputes the row height.
        DisplayUtil.textSize = FONT_SIZES[WordPageController.fontSizeIndex]
        DisplayUtil.initMetrics(this)
    }

    override fun onPause() {
        super.onPause()
        // Saving on every pause keeps the settings if the process is later killed.
        saveSettings()
    }

    /** Writes the settings, the lists, the word records and the edits to a record file. */
    fun backupData(): String {
        // Saves first, so the preferences copied below hold the current values.
        saveSettings()
        val backup = JSONObject()
        backup.put("settings", JSONObject(preferences().all))
        val edits = File(editWordFilePath)
        if (edits.exists()) backup.put("edits", edits.readText())
        // The file name carries the current time, so each backup gets its own file in the MemoDict
        // folder.
        val path = jybDir + "record" + SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()) + ".dat"
        return try {
            File(path).writeText(backup.toString())
            // The backup time is recorded only after the file is written, so a failed backup is
            // tried again at the next start.
            preferences().edit().putLong("lastBackup", System.currentTimeMillis()).apply()
            "数据已备份到$path"
        } catch (e: Exception) {
            "备份出错:$e"
        }
    }

    companion object {
        private val SECTIONS = arrayOf("词典", "课件", "词库", "设置")
        /**
         * Indexed by fontSizeIndex; the values are in sp.
         */
        private val FONT_SIZES = intArrayOf(14, 18, 22, 26)
        /** The days between automatic backups for each choice of the backup page. */
        private val AUTO_BACKUP_DAYS = intArrayOf(0, 1, 7, 30)

        lateinit var activity: Activity
        lateinit var controller: WordPageController
        @JvmField
        var jybDir: String = ""
        @JvmField
        var settings = Settings()
        @JvmField
        var random = Random()

        // learning
        @JvmField
        var curWord: WordObject? = null
        @JvmField
        var wordLoaded = false
        @JvmField
        var maxVersion = 0
        @JvmField
        var wordListFiles = Vector<Any>()
        @JvmField
        var currentIndex = 0
        @JvmField
        var editWordFilePath = ""
        /** The built-in lists: their codes (raw resource g<code>) and names. */
        @JvmField
        val gradeCodes = intArrayOf(1)
        @JvmField
        val gradeNames = arrayOf("基础词汇")
        /** The list being learned, and where each list was left. */
        @JvmField
        var wordList = ""
        @JvmField
        val places = HashMap<String, PageInfo>()

        // voice
        @JvmField
        var voiceLibPath: String? = null
        @JvmField
        var voicePlayer: DictFileReader? = null
        @JvmField
        var hasVoiceLib = false

        // translate
        @JvmField
        var isTranslating = false
        @JvmField
        var sequenceNo = 0
        @JvmField
        var phoneState = 0

        // account
        @JvmField
        var userId = ""
        @JvmField
        var regCode = ""
        @JvmField
        var deviceCode = ""
        @JvmField
        var extraCode = ""
        @JvmField
        var autoBackup = false

        // files
        @JvmField
        var lastDir = ""

        /** The app's server, and the translator's. */
        @JvmField
        var serverUrl = "http://www.vocab-service.example"
        @JvmField
        var translatorUrl = "http://api.microsofttranslator.com/V2/Http.svc/TranslateArray"
        /** The mobile network's WAP gateway, which TranslateThread may go through. */
        @JvmField
        var wapGateway = "http://10.0.0.172:80"

        private fun preferences(): SharedPreferences = activity.getSharedPreferences("memodict", 0)

        /**
         * Every string setting, each saved under its property's name. Loading and saving walk the
         * same list, so a field added here is both stored and restored.
         */
        private fun stringSettings(): List<KMutableProperty0<String>> = listOf<KMutableProperty0<String>>(::jybDir, ::lastDir, ::wordList, ::serverUrl, ::userId, ::regCode, ::extraCode, ::translatorUrl, ::wapGateway,
            WordPageController::lastDirectory, WordPageController::lastFilePath, WordPageController::languageCode,
            WordPageController::lastFileName)

        /**
         * Every integer setting, saved in the same way. defaults is built from these lists when
         * the companion is initialised, so it holds the fields' initial values.
         */
        private fun intSettings(): List<KMutableProperty0<Int>> = WordPageController.let {
            listOf(it::themeIndex, it::currentWordIndex, it::hintMode, it::gapSize, it::zoomLevel, it::dictCount,
                it::pageIndex, it::pageIndexA, it::minIndex, it::activeMode, it::fontSizeIndex, it::columnCount2,
                it::autoBackupIndex, it::pageType, it::wordIndex, it::groupCount, it::cursorPos2, it::markIndex, it::lastCount,
                it::offsetIndex, it::fontSize, it::colorIndex, it::selectedIndex2, it::autoAdvance, ::currentIndex)
        }

        /** The values that the settings have before any is saved. */
        private val defaults = (stringSettings() + intSettings()).associate { it.name to it.get() }

        /** Reads the saved settings back; a value never saved gets its default. */
        fun loadSettings() {
            val internal = AppUtil.internalStoragePath ?: Environment.getExternalStorageDirectory().path
            val p = preferences()
            // A value of the wrong kind, as in a damaged settings file, gets its default.
            for (s in stringSettings()) s.set(runCatching { p.getString(s.name, null) }.getOrNull() ?: defaults[s.name] as String)
            for (s in intSettings()) s.set(runCatching { p.getInt(s.name, defaults[s.name] as Int) }.getOrDefault(defaults[s.name] as Int))
            // An empty folder setting becomes the MemoDict folder under internal storage, or under
            // external storage when no internal path is known.
            if (jybDir.isEmpty()) jybDir = "$internal/MemoDict/"
            val dicts = jsonList(p, "dictList")
            WordPageController.dictList.clear()
            for (i in 0 until dicts.length()) {
                // Each dictList element is a two-string array, written by saveSettings as the name
                // and the file name.
                WordPageController.dictList.add(DictObject(dicts.getJSONArray(i).getString(0), dicts.getJSONArray(i).getString(1)))
            }
            applyRegistration()
            records.clear()
            val marks = runCatching { JSONObject(p.getString("records", "{}")!!) }.getOrDefault(JSONObject())
            // Each key of the records object is a word, and its value is that word's integer
            // record.
            for (word in marks.keys()) records[word] = marks.getInt(word)
            editWordFilePath = jybDir + "edited.txt"
            WordPageController.editedWords.clear()
            if (File(editWordFilePath).exists()) {
                for (line in File(editWordFilePath).readLines()) {
                    // Each line of the edits file has the form word[]explanation|tip; lines
                    // without "[]" are skipped.
                    val split = line.indexOf("[]")
                    if (split < 0) continue
                    val wo = WordObject()
                    wo.word = line.substring(0, split)
                    wo.expl = line.substring(split + 2).substringBefore('|')
                    // A line without a '|' gets an empty tip.
                    wo.tip = line.substringAfter('|', "")
                    WordPageController.editedWords[wo.word] = wo
                }
            }
            readList(jsonList(p, "recordList"), wordListFiles)
            places.clear()
            // Each place is a nine-element array, in the order in which saveSettings writes it.
            val saved = runCatching { JSONObject(p.getString("places", "{}")!!) }.getOrDefault(JSONObject())
            for (name in saved.keys()) {
                val a = saved.getJSONArray(name)
                val info = PageInfo()
                info.subtitle = a.getString(0)
                info.count = a.getInt(1)
                info.pageSize = a.getInt(2)
                info.pageCount = a.getInt(3)
                info.position = a.getInt(4)
                info.flagged = a.getInt(5)
                info.pick = a.getInt(6)
                // mode is stored as an int and narrowed back to a byte.
                info.mode = a.getInt(7).toByte()
                info.seed = a.getInt(8)
                places[name] = info
            }
            val book = runCatching { p.getString("wordBook", "") }.getOrNull() ?: ""
            // An empty path gives an empty PageState; any other path is read as a word book.
            if (book.isEmpty()) WordPageController.activeWordList = PageState() else readWordBook(book)
            readList(jsonList(p, "history"), WordPageController.historyWords)
            readList(jsonList(p, "lessons"), WordPageController.lessonFiles)
            WordPageController.singleLoop = runCatching { p.getBoolean("singleLoop", false) }.getOrDefault(false)
        }

        /**
         * A missing or unreadable list gives an empty array.
         */
        private fun jsonList(p: SharedPreferences, key: String): JSONArray =
            runCatching { JSONArray(p.getString(key, "[]")) }.getOrDefault(JSONArray())

        private fun readList(a: JSONArray, into: MutableList<in String>) {
            // The target is cleared first, so a missing list leaves it empty.
            into.clear()
            for (i in 0 until a.length()) into.add(a.getString(i))
        }

        /** The VIP state and the registration code follow the code that a granted login returned. */
        private fun applyRegistration() {
            // autoBackup is true, and slot 4 holds the code, exactly when extraCode is non-empty;
            // an empty code puts null in slot 4.
            autoBackup = extraCode.isNotEmpty()
            settings.entries[4] = extraCode.ifEmpty { null }
        }

        @JvmStatic
        fun saveSettings() {
            // Runs before the writes, so slot 4 and autoBackup follow the current extraCode.
            applyRegistration()
            val e = preferences().edit()
            for (s in stringSettings()) e.putString(s.name, s.get())
            for (s in intSettings()) e.putInt(s.name, s.get())
            e.putString("dictList", JSONArray(WordPageController.dictList.map { JSONArray(listOf(it.name, it.fileName)) }).toString())
            e.putString("history", JSONArray(WordPageController.historyWords).toString())
            e.putString("lessons", JSONArray(WordPageController.lessonFiles).toString())
            e.putString("records", JSONObject(records as Map<*, *>).toString())
            e.putString("recordList", JSONArray(wordListFiles).toString())
            e.putString("places", JSONObject(places.mapValues { (_, i) ->
                JSONArray(listOf(i.subtitle, i.count, i.pageSize, i.pageCount, i.position, i.flagged, i.pick, i.mode.toInt(), i.seed))
            }).toString())
            val book = WordPageController.activeWordList
            e.putString("wordBook", book.text)
            // The word book's file is rewritten only when the list changed and the book has a
            // path; each item goes on its own line.
            if (controller.listChanged && book.text.isNotEmpty()) {
                File(book.text).writeText(book.items.joinToString("") { it.toString() + "\n" })
                controller.listChanged = false
            }
            e.putBoolean("singleLoop", WordPageController.singleLoop)
            // apply writes in the background; restoreData uses commit instead.
            e.apply()
        }

        /** Shows a message, such as a load error, to the user. */
        @JvmStatic
        fun showMessage(s: String) {
            controller.showMessage(s)
        }

        /** Logs an error that the code recovers from; the tag says where it happened. */
        @JvmStatic
        fun logException(tag: String, e: Throwable) {
            Log.e("MemoDict", tag, e)
        }

        /** The letters of the Kingsoft Phonetic font and the IPA symbols that they draw. */
        private val KINGSOFT_PHONETIC = mapOf(
            '5' to 'ˈ', '7' to 'ˌ', '9' to 'ˌ', ':' to 'ː', 'A' to 'æ', 'B' to 'ɑ', 'C' to 'ɔ', 'E' to 'ə',
            'F' to 'ʃ', 'I' to 'ɪ', 'J' to 'ʊ', 'N' to 'ŋ', 'Q' to 'ʌ', 'R' to 'ɔ', 'T' to 'ð', 'V' to 'ʒ',
            'W' to 'θ', 'Z' to 'ɛ', '\\' to 'ɜ', '^' to 'ɡ'
        )

        /** Turns text written in the Kingsoft Phonetic font into Unicode IPA. */
        fun phoneticToIpa(s: String): String {
            // Characters without an entry in the table are kept as they are.
            return String(CharArray(s.length) { KINGSOFT_PHONETIC[s[it]] ?: s[it] })
        }

        /** The first entry at or after start whose word contains the text, or null. */
        fun findWordContaining(dict: DictFile?, text: String, start: Int): WordObject? {
            if (dict == null) return null
            // A linear scan from start. The case-insensitive match reads only the word, and the
            // full entry is read only for a match.
            for (i in start until dict.getTotalCount()) {
                if (dict.readWord(i).contains(text, true)) return entryAt(dict, i)
            }
            return null
        }

        /** The first entry at or after start whose explanation contains the text, or null. */
        fun findExplanationContaining(dict: DictFile?, text: String, start: Int): WordObject? {
            if (dict == null) return null
            // Reads every entry in full, so this scan costs more than the word search.
            for (i in start until dict.getTotalCount()) {
                val entry = entryAt(dict, i)
                if (entry.expl.contains(text, true)) return entry
            }
            return null
        }

        private fun entryAt(dict: DictFile, i: Int): WordObject {
            val entry = dict.readEntry(i)
            // An entry without a parsed explanation falls back to its full definition, so both the
            // search and the caller see text.
            if (entry.expl.isEmpty()) entry.expl = entry.definition
            return entry
        }

        /** Where the query stands in the text, in any case; -1 when it does not. */
        fun indexOfText(text: String, query: String): Int {
            // Case is ignored, and an empty query returns 0.
            return text.indexOf(query, 0, true)
        }

        /** The text with its first match of the query marked. */
        fun getSearchTxt(text: String, query: String): String {
            val i = indexOfText(text, query)
            if (i < 0) return text.trim()
            // Marking "ab" in "xaby" gives "x【ab】y", and the text keeps its own case.
            return (text.substring(0, i) + "【" + text.substring(i, i + query.length) + "】" + text.substring(i + query.length)).trim()
        }

        /** Each word's record: bit 0x80 its flag, bits 3-6 its level, the low bits its grade. */
        @JvmField
        val records = HashMap<String, Int>()

        /**
         * An unknown word reads as 0. A record of 0x8B has the flag set, level 1 and grade 3.
         */
        fun getMark(word: String): Int {
            return records[word] ?: 0
        }

        fun setMark(word: String, mark: Int) {
            records[word] = mark
            // Each change saves all the settings at once.
            saveSettings()
        }

        fun getScore(word: String): Int {
            // The grade is the low three bits, from 0 to 7, so an unknown word scores 0.
            return getMark(word) and 0x07
        }

        /** Puts the data of a backup file in place of the app's; says what happened. */
        fun restoreData(path: String): String {
            val backup: JSONObject
            val values = try {
                backup = JSONObject(File(path).readText())
                // A file that is missing, is not JSON, or has no "settings" object stops here, and
                // nothing is changed.
                backup.getJSONObject("settings")
            } catch (e: Exception) {
                return "备份文件已损坏:" + e
            }
            // The existing preferences are cleared, so keys absent from the backup return to their
            // defaults on reload.
            val e = preferences().edit().clear()
            for (key in values.keys()) {
                // Values that are neither numbers nor booleans are stored as strings, which is how
                // the list settings were saved.
                when (val v = values.get(key)) {
                    is Int -> e.putInt(key, v)
                    is Long -> e.putLong(key, v)
                    is Boolean -> e.putBoolean(key, v)
                    else -> e.putString(key, v.toString())
                }
            }
            // commit finishes the write before loadSettings reads the values back.
            e.commit()
            if (backup.has("edits")) File(editWordFilePath).writeText(backup.getString("edits"))
            loadSettings()
            controller.selectDict(WordPageController.currentWordIndex)
            return "数据已恢复"
        }

        /** The app's raw resource: "/raw/x". */
        fun getResourceStream(name: String): InputStream {
            // Drops the leading slash, so "/raw/x" becomes "<package>:raw/x" for getIdentifier.
            return activity.resources.openRawResource(activity.resources.getIdentifier(activity.packageName + ":" + name.substring(1), null, null))
        }

        /** Reads a word book: the first word of each line. */
        fun readWordBook(path: String) {
            val book = PageState(path)
            val file = FileStore()
            // A null result from openForRead means the file opened; any other result leaves the
            // book empty.
            if (file.openForRead(path) == null) {
                val reader = TextReader(file.input!!, 1024)
                while (true) {
                    // Each line is normalised and empty results are skipped; reading stops at the
                    // end of the file.
                    val word = WordPageController.normalizeWord(reader.readLine() ?: break)
                    if (word.isNotEmpty()) book.items.add(word)
                }
                reader.close()
            }
            // The position is set to the word count.
            book.position = book.items.size
            WordPageController.activeWordList = book
        }

        /** Opens the voice library; words are looked up in it by word when it has their index. */
        fun loadVoiceLib() {
            // The old player is released first, so a missing path or a failed load leaves no
            // library open.
            voicePlayer?.release()
            voicePlayer = null
            hasVoiceLib = false
            val path = voiceLibPath ?: return
            val library = DictFileReader(path)
            val error = library.load(true)
            if (error != null) {
                showMessage(error)
                return
            }
            voicePlayer = library
            // A library that loads but has no keys stays as voicePlayer, with hasVoiceLib false.
            hasVoiceLib = library.hasKeys
        }

        /** Starts the translation of the text from the source into the target language. */
        fun translate(text: String) {
            // A call made while isTranslating is set is dropped.
            if (isTranslating) return
            isTranslating = true
            // The request carries languageCode as the source language and lastFileName as the
            // target, with the text HTML-escaped inside the XML.
            val body = "<TranslateArrayRequest><AppId/><From>" + WordPageController.languageCode + "</From><Options/><Texts><string>" +
                TextUtils.htmlEncode(text) + "</string></Texts><To>" + WordPageController.lastFileName + "</To></TranslateArrayRequest>"
            TranslateThread(translatorUrl, body).start()
        }

        /** Shows the translation, or the error, that TranslateThread left in lastFilePath. */
        @JvmStatic
        fun showTranslation() {
            activity.runOnUiThread {
                // Finds the topmost page of type 34; when none is open, the result is dropped.
                val screen = controller.pages.lastOrNull { it.page.type == 34 } ?: return@runOnUiThread
                val page = screen.page
                // saveSettings keeps the result, since lastFilePath is a saved string setting.
                page.items[page.getIndex("desText")].attributes["title"] = WordPageController.lastFilePath
                MemoDict.saveSettings()
                screen.refreshAdapters(-1)
            }
        }
    }
}
