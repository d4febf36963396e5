/*
 * Drives the app's screens as a stack of PageHolder screens, each wrapping an ItemBuilder page of
 * rows with one attached listener, and builds the pages for dictionary lookup, search,
 * translation, file browsing, lessons with audio, word learning, settings, backup and login. A tap
 * or menu choice reaches the top page's listener as a map holding a "name" and, for list rows, an
 * "index". The listener changes the shared state in the companion object, then pushes, replaces or
 * closes screens through the controller. Closing a screen sends "#back" once to the leaving page
 * and then "#willback" to the page beneath, and many listeners save their page's choices on
 * "#back". Network requests run on threads of their own through httpGet, so their handlers post
 * view work back with runOnUiThread, while lesson audio and spoken words are followed by callbacks
 * on a main-looper Handler.
 */
package com.evnetor.memodict

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.util.Log
import android.text.TextWatcher
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.book.DictObject
import app.book.DownloadTask
import app.book.ItemBuilder
import app.book.PageInfo
import app.book.PageState
import app.book.ResponseObject
import app.book.TextUtils2
import app.book.WordObject
import com.evnetor.memo.R
import kotlin.jvm.internal.Ref
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.Vector
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Listener of the settings page that createSettingsPage builds. It dispatches on the row name in
 * each event: plain checkboxes are read only when the page is left, while rows that open a page of
 * their own pass their row index on, so the handler of that page can relabel the row in the
 * settings page beneath it.
 */
class SettingsClickHandler(
    private val page: ItemBuilder,
    private val controller: WordPageController
) : Function1<Map<String, Any?>, Unit> {
    /**
     * Row taps carry the row's position as "index". "#back" comes from goBack or showSection when
     * the settings screen is left.
     */
    override fun invoke(data: Map<String, Any?>) {
        val name = data["name"]
        when {
            name == "#back" -> {
                // The five checkboxes are copied into the shared fields as the values getChecked
                // gives; createSettingsPage, speakWord and the word pages compare them with 1.
                WordPageController.hintMode = page.getChecked("voiceWord")
                WordPageController.gapSize = page.getChecked("voiceExpl")
                WordPageController.zoomLevel = page.getChecked("voiceSpell")
                WordPageController.dictCount = page.getChecked("phoneticIPA")
                WordPageController.pageIndex = page.getChecked("phoneticKK")
            }
            name == "statusBar" -> {
                // Only a real change is applied: the status bar is set from pageIndexA == 0, the
                // display metrics and the layout are refreshed, then every screen is marked dirty
                // and the top one redrawn so all rows are built again.
                val selected = page.getChecked("statusBar")
                if (selected != WordPageController.pageIndexA) {
                    WordPageController.pageIndexA = selected
                    (controller.activity as MemoDict).applyStatusBar(WordPageController.pageIndexA == 0)
                    DisplayUtil.initMetrics(controller.activity)
                    (controller.activity as MemoDict).refreshLayout()
                    controller.refreshAllPages()
                    controller.refreshTopView()
                }
            }
            name == "voiceRepeat" -> {
                // The tapped row's position, kept so the choice page's handler can write the new
                // value into this row's subtitle.
                val index = data["index"] as Int
                // minIndex is kept 1-based (1 to 5) while the checkbox list is 0-based, so
                // minIndex 3 preselects the checkbox at position 2, labelled "3".
                val menu = controller.buildChoiceMenu("朗读次数", "自动朗读次数", "voiceRepeat", controller.repeatLabels, WordPageController.minIndex - 1)
                menu.attachListener(VoiceRepeatHandler(controller, index))
                controller.pushScreen(menu)
            }
            name == "voiceDelay" -> {
                val index = data["index"] as Int
                // activeMode is likewise 1-based into delayLabels, so activeMode 2 preselects
                // position 1, labelled "1秒".
                val menu = controller.buildChoiceMenu(
                    "朗读间隔",
                    "自动朗读间隔时间",
                    "voiceDelay",
                    controller.delayLabels,
                    WordPageController.activeMode - 1
                )
                menu.attachListener(VoiceDelayHandler(controller, index))
                controller.pushScreen(menu)
            }
            name == "theme" -> {
                val index = data["index"] as Int
                controller.pushScreen(controller.buildThemePage(index))
            }
            name == "fontSize" -> {
                val index = data["index"] as Int
                controller.pushScreen(controller.buildFontSizePage(index))
            }
            name == "#voiceLib" -> {
                val index = data["index"] as Int
                // The download row carries its DownloadTask in the row attributes; statuses 2 and
                // 6 leave it alone, any other status starts the download when a network is
                // present.
                val item = page.items[index]
                val task = item.attributes["download"] as DownloadTask
                if (task.status != 2 && task.status != 6) {
                    // When no network is available, block the download and show a toast.
                    if (AppUtil.getNetworkType(controller.activity) == 0) {
                        controller.showToast("需要联网才能下载文件")
                    } else {
                        controller.downloadManager.startDownload(task)
                    }
                }
            }
            name == "backup" -> {
                controller.pushScreen(controller.backupPage())
            }
            name == "register" -> {
                controller.pushScreen(controller.buildUserMenu())
            }
            name == "#upgrade" -> {
                // When no network is available, block the update check and show a toast.
                if (AppUtil.getNetworkType(controller.activity) == 0) {
                    controller.showToast("需要联网才能检查更新")
                } else {
                    // The version file is fetched from the server root; UpdateCheckHandler
                    // receives the answer on httpGet's worker thread.
                    controller.httpGet(MemoDict.serverUrl + "/app.json", UpdateCheckHandler(controller))
                }
            }
            name == "#debug" -> {
                controller.pushScreen(controller.createDebugPage())
            }
            name == "about" -> {
                controller.pushScreen(controller.aboutPage())
            }
        }
    }

    /**
     * Listener of the repeat-count choice page. A choice arrives as "voiceRepeat N"; N is 0-based,
     * so "voiceRepeat 2" stores minIndex 3 and puts "3" into the settings row at selectedPosition.
     * The settings page is the screen just below the choice page, so getPreviousPage reaches it,
     * and marking it dirty redraws it when the user returns.
     */
    inner class VoiceRepeatHandler(private val controller: WordPageController,
                                   private val selectedPosition: Int) : Function1<Map<String, Any?>, Unit> {
        override fun invoke(data: Map<String, Any?>) {
            val name = data["name"] as String
            if (name.startsWith("voiceRepeat ")) {
                // Everything after the first space is parsed as the choice number.
                val index = name.substring(name.indexOf(" ") + 1).toInt()
                WordPageController.minIndex = index + 1
                val previousPage = controller.getPreviousPage()
                val item = previousPage.page.items[selectedPosition]
                item.attributes["subtitle"] = WordPageController.minIndex.toString()
                previousPage.setDirty(true)
            }
        }
    }

    /**
     * Listener of the delay choice page, built like VoiceRepeatHandler: "voiceDelay 4" stores
     * activeMode 5, relabels the row "5秒", and advanceSounds then waits VOICE_DELAYS[4], 5000 ms,
     * between sounds.
     */
    inner class VoiceDelayHandler(private val controller: WordPageController,
                                  private val selectedPosition: Int) : Function1<Map<String, Any?>, Unit> {
        override fun invoke(data: Map<String, Any?>) {
            val name = data["name"] as String
            if (name.startsWith("voiceDelay ")) {
                val index = name.substring(name.indexOf(" ") + 1).toInt()
                WordPageController.activeMode = index + 1
                val previousPage = controller.getPreviousPage()
                val item = previousPage.page.items[selectedPosition]
                item.attributes["subtitle"] = controller.delayLabels[WordPageController.activeMode - 1]
                previousPage.setDirty(true)
            }
        }
    }

    /**
     * Handles the version file. It runs on httpGet's worker thread, so the dialog is posted to the
     * UI thread while the toast goes through showToast, which posts on its own.
     */
    inner class UpdateCheckHandler(private val controller: WordPageController) : Function1<ResponseObject, Unit> {
        override fun invoke(response: ResponseObject) {
            if (response.exception == null) {
                val raw = response.response
                val json = JSONObject(raw)
                val appVersion = json.get("appVersion").toString()
                val appVersionDesc = json.get("appVersionDesc").toString()
                val appUrl = json.get("appURL").toString()
                val appDesc = json.get("appDesc").toString()
                // The file name is what follows the last slash of appURL, so an address ending in
                // "/memo.apk" gives "memo.apk".
                val appName = appUrl.substring(appUrl.lastIndexOf("/") + 1)
                WordPageController.logInfo("appName:$appName")
                controller.activity.runOnUiThread {
                    showUpdateDialog(appVersion, appName, appDesc, appVersionDesc, appUrl, controller)
                }
            } else {
                controller.showToast("网络访问错误:\r\n" + response.exception)
            }
        }

        private fun showUpdateDialog(appVersion: String,
                                     appName: String,
                                     appDesc: String,
                                     appVersionDesc: String,
                                     appUrl: String,
                                     controller: WordPageController) {
            // The installed version name, compared with the server's appVersion.
            val currentName = WordPageController.getVersionName()
            // Numbers are compared by value, so 1.10 is newer than 1.9.
            val byValue = { v: String -> v.replace(Regex("\\d+")) { it.value.padStart(9, '0') } }
            // byValue pads every run of digits to nine places, so "1.10" becomes
            // "000000001.000000010" and "1.9" becomes "000000001.000000009", and a plain string
            // comparison then ranks 1.10 higher. Only a strictly greater version is offered; an
            // equal one gets the up-to-date toast.
            if (byValue(appVersion).compareTo(byValue(currentName)) > 0) {
                WordPageController.upgradePrompt.promptUpgrade(appName, appDesc, appVersion, appVersionDesc, appUrl)
            } else {
                controller.showToast("当前版本是最新版本")
            }
        }
    }
}

/**
 * Listener of the backup page. key names the auto-backup selector, whose choice is stored only
 * when the page is left. Backup and export run on new threads and report through showToast;
 * restore opens the file browser in mode 3, whose chosen file reaches openFileByType.
 */
class BackupActionHandler(private val page: ItemBuilder,
                          private val key: String,
                          private val controller: WordPageController) : Function1<Map<String, Any?>, Unit> {
    override fun invoke(data: Map<String, Any?>) {
        when (data["name"]) {
            "#back" -> WordPageController.autoBackupIndex = page.getSelected(key)
            "#backupData" -> Thread { showBackupResult(controller) }.start()
            "#restoreData" -> controller.openDirectory(3, MemoDict.jybDir, true)
            "#exportWords" -> Thread { showExportResult(controller) }.start()
        }
    }

    /**
     * Runs on the thread started by invoke; backupData's returned text is shown as it comes.
     */
    private fun showBackupResult(controller: WordPageController) {
        val activity = controller.activity as MemoDict
        val message = activity.backupData()
        controller.showToast(message)
    }

    /**
     * Writes the words of grade 1 to words1.txt and those of grade 3 to words3.txt, one toast
     * each.
     */
    private fun showExportResult(controller: WordPageController) {
        controller.showToast(controller.exportWordsToFile(1))
        controller.showToast(controller.exportWordsToFile(3))
    }
}

/**
 * Listener of the login page built by buildUserMenu. When autoBackup is true that page shows the
 * VIP row and has no text fields, so neither branch reads them then.
 */
class LoginClickHandler(private val page: ItemBuilder,
                        private val controller: WordPageController) : Function1<Map<String, Any?>, Unit> {
    override fun invoke(data: Map<String, Any?>) {
        when (data["name"]) {
            "#back" -> {
                // Leaving without logging in still keeps the typed name and password in MemoDict.
                if (!MemoDict.autoBackup) {
                    MemoDict.userId = page.getText("username")
                    MemoDict.regCode = page.getText("password")
                }
                val previousPage = controller.getPreviousPage()
                // Type 5 is the settings page built by createSettingsPage; its "register" row
                // shows "VIP" or nothing, and only that row is refreshed.
                if (previousPage.page.type == 5) {
                    val index = previousPage.page.getIndex("register")
                    val item = previousPage.page.items[index]
                    item.attributes["subtitle"] = if (MemoDict.autoBackup) "VIP" else ""
                    previousPage.refreshAdapters(index)
                }
            }
            "#login" -> {
                // Nothing is sent once the VIP state is set.
                if (MemoDict.autoBackup) return
                MemoDict.userId = page.getText("username")
                MemoDict.regCode = page.getText("password")
                // The query carries the user name, the password and the device code as one JSON
                // object.
                val params = JSONObject()
                params.put("u", MemoDict.userId)
                params.put("p", MemoDict.regCode)
                params.put("d", MemoDict.deviceCode)
                val payload = params.toString()
                // decodeText is applied to the whole JSON text before URL encoding, so the keys go
                // out turned as well: "u", "p" and "d" become "h", "c" and "q".
                val encodedPayload = URLEncoder.encode(WordPageController.decodeText(payload), "utf-8")
                // The version name is put into the query as it is, without URL encoding.
                val query = "v=${WordPageController.getVersionName()}&p=$encodedPayload"
                // Block login when no connection exists and show a toast.
                if (AppUtil.getNetworkType(controller.activity) == 0) {
                    controller.showToast("需要联网才能登录")
                } else {
                    val url = MemoDict.serverUrl + "/api/login.php?$query"
                    // LoginResponseHandler runs on httpGet's worker thread.
                    controller.httpGet(url, LoginResponseHandler(controller))
                }
            }
        }
    }

    /**
     * Handles the login answer. The body is turned back with decodeText, which is its own inverse,
     * and read as JSON. ret 0 saves the returned code, 1 and 2 report a wrong name or password, 4
     * reports a missing VIP membership, and any other value shows nothing.
     */
    inner class LoginResponseHandler(private val controller: WordPageController) : Function1<ResponseObject, Unit> {
        override fun invoke(response: ResponseObject) {
            if (response.exception == null) {
                val encoded = response.response ?: ""
                val decoded = WordPageController.decodeText(encoded)
                val json = JSONObject(decoded)
                when (json.getInt("ret")) {
                    1, 2 -> controller.showToast("用户名或密码错误！")
                    4 -> controller.showToast("不是VIP用户，需要购买VIP会员。 ")
                    0 -> {
                        val rcode = json.getString("rcode")
                        // Saving and rebuilding the page touch views, so they are posted to the UI
                        // thread.
                        controller.activity.runOnUiThread {
                            saveRcodeAndRefresh(rcode, controller)
                        }
                    }
                }
            } else {
                controller.showToast("网络访问错误:\r\n" + response.exception)
            }
        }

        /**
         * The returned code is stored as extraCode and saved with the settings. When autoBackup is
         * true afterwards, the login page is replaced in place by the VIP view of buildUserMenu.
         */
        private fun saveRcodeAndRefresh(rcode: String, controller: WordPageController) {
            MemoDict.extraCode = rcode
            MemoDict.saveSettings()
            if (MemoDict.autoBackup) {
                val menu = controller.buildUserMenu()
                controller.replacePage(menu)
            }
        }
    }
}

/**
 * Listener for pages without actions, such as the debug and about pages; it ignores every event,
 * including the "#back" that goBack sends.
 */
object EmptyHandler : Function1<Map<String, Any?>, Unit> {
    override fun invoke(data: Map<String, Any?>) {
    }
}

/**
 * Listener of the delete-words page. Each tapped row removes its word from the word book at once,
 * with no confirmation, and the same row from this page and from the word book page beneath it.
 * Both pages list activeWordList.items from row 0 in the same order, so one index fits all three.
 */
class WordRemovalHandler(private val page: ItemBuilder,
                         private val controller: WordPageController) : Function1<Map<String, Any?>, Unit> {
    override fun invoke(data: Map<String, Any?>) {
        if (data.containsKey("index")) {
            val index = data["index"] as Int
            val wordBook = WordPageController.activeWordList
            // activeWordList.count is the word book's current place; it becomes the removed index,
            // which now holds the following word. With items [a, b, c] and index 2 removed, two
            // words remain, so count falls back to 1; removing the only word gives 0.
            wordBook.items.removeElementAt(index)
            wordBook.position--
            wordBook.count = index
            if (index >= wordBook.items.size) {
                if (wordBook.items.size > 0) {
                    wordBook.count = wordBook.items.size - 1
                } else {
                    wordBook.count = 0
                }
            }
            // Rows shift up after a removal, so the next tap's index already refers to the
            // shortened list.
            page.removeItem(index)
            controller.topScreen().refreshAdapters(-1)

            val previousPage = controller.getPreviousPage()
            previousPage.page.removeItem(index)
            previousPage.refreshAdapters(-1)
            // Records that the word book was changed.
            controller.listChanged = true
        } else {
            val name = data["name"]
            if (name == "#back") {
            }
        }
    }
}

/**
 * Listener of the lesson search page opened from the reader. Rows 0 to 2 are the text field and
 * the two button rows; matches are added after them as "searchId i", where i is the entry number
 * in activeLesson.
 */
class SearchActionHandler(private val page: ItemBuilder,
                          private val controller: WordPageController) : Function1<Map<String, Any?>, Unit> {
    override fun invoke(data: Map<String, Any?>) {
        val name = data["name"] as String
        when {
            name == "#back" -> { }
            name == "#search" -> {
                val query = page.getText("searchText")
                // Removes rows from the end down to index 3, so a page of 7 rows loses rows 6, 5,
                // 4 and 3 and keeps the field and buttons.
                var index = page.items.size - 1
                while (index > 2) {
                    page.items.removeAt(index)
                    index--
                }
                // The entries searched are 0 until recordCount, or the range getExtraCount until
                // getTotalCount when singleLoop is on.
                var start = 0
                var end = WordPageController.activeLesson!!.recordCount
                if (WordPageController.singleLoop) {
                    start = WordPageController.activeLesson!!.getExtraCount()
                    end = WordPageController.activeLesson!!.getTotalCount()
                }
                var i = start
                while (i < end) {
                    WordPageController.activeLesson!!.loadEntry(i)
                    // An entry that did not load, or has no original text, contributes the empty
                    // string.
                    var text = if (WordPageController.activeLesson!!.hasLoaded && WordPageController.activeLesson!!.original != null) {
                        WordPageController.activeLesson!!.original!!
                    } else {
                        ""
                    }
                    // With timing data the translation is searched too, joined to the original
                    // with a space.
                    if (WordPageController.activeLesson!!.hasTiming && WordPageController.activeLesson!!.getTranslation() != null) {
                        text += " " + WordPageController.activeLesson!!.getTranslation()
                    }
                    // Empty texts are skipped; a hit is any position of the query found by
                    // MemoDict.indexOfText.
                    if (text.isNotEmpty() && MemoDict.indexOfText(text, query) >= 0) {
                        val id = "searchId $i"
                        val label = MemoDict.getSearchTxt(text, query)
                        // Results use the theme's text colour at 90% of the normal text size.
                        val color = (DisplayUtil.themeColors[WordPageController.themeIndex]["text"]!! as Number).toInt()
                        val size = (DisplayUtil.getTextSize() * 0.9f).toInt()
                        page.addSizedColorLabel(id, label, color, size)
                    }
                    i++
                }
                // Replacing the page and hiding the keyboard touch views, so they are posted to
                // the UI thread.
                controller.activity.runOnUiThread {
                    showSearchPage(controller, page)
                }
            }
            name == "#cancel" -> {
                controller.goBack()
            }
            // "searchId 12" opens entry 12.
            name.startsWith("searchId ") -> {
                val index = name.substring(name.indexOf(" ") + 1).toInt()
                controller.activity.runOnUiThread {
                    openSearchItem(index, controller)
                }
            }
        }
    }

    private fun showSearchPage(controller: WordPageController, page: ItemBuilder) {
        controller.replacePage(page)
        controller.topScreen().hideKeyboard()
        DisplayUtil.hideKeyboard(controller.activity)
    }

    /**
     * In the one-list view of a text lesson, scrollListTo reaches the reader screen beneath the
     * search page by type, then goBack reveals it. Otherwise goBack must come first, because
     * showPage rebuilds whatever screen is on top, and the entry is then played from its time.
     */
    private fun openSearchItem(index: Int, controller: WordPageController) {
        if (WordPageController.singleLoop && !WordPageController.activeLesson!!.isAudio) {
            controller.scrollListTo(index)
            controller.goBack()
        } else {
            controller.goBack()
            controller.showPage(index)
            controller.updatePlayback()
        }
    }
}

/**
 * Holds the screen stack of one activity. All other state lives in the companion object, so it is
 * shared by every controller and handler and outlives the pages.
 */
class WordPageController(val activity: Activity) {
    /** The screens, the last on top; pages[0] is the section shown from the options menu. */
    val pages = ArrayList<PageHolder>()
    /**
     * Set by WordRemovalHandler when the word book loses a word.
     */
    var listChanged = false
    /**
     * Supplies the voice-library download shown on the settings page.
     */
    val downloadManager = DownloadManager()
    /** The translator's languages: code, then name. */
    val languages: List<String> = listOf("zh_CN", "中文", "en_US", "英语", "ja_JP", "日语", "ko_KR", "韩语",
        "fr_FR", "法语", "de_DE", "德语", "ru_RU", "俄语", "es_ES", "西班牙语")
    /** The choices of the voice repeat count and of the delay between repeats. */
    val repeatLabels = arrayOf("1", "2", "3", "4", "5")
    /**
     * Position for position these match VOICE_DELAYS, so "2秒" at position 2 means a 2000 ms pause.
     */
    val delayLabels = arrayOf("0.5秒", "1秒", "2秒", "3秒", "5秒")

    /**
     * The screen on top; pages must hold at least one screen.
     */
    fun topScreen(): PageHolder = pages[pages.size - 1]

    /**
     * The screen under the top one, needing at least two screens. Handlers of pages pushed over
     * another page use it to relabel the row that opened them.
     */
    fun getPreviousPage(): PageHolder = pages[pages.size - 2]

    /**
     * The type number the top page was built with, such as 7 for the lesson reader or 27 for the
     * edit page opened from a learning page.
     */
    fun currentPageId(): Int = topScreen().page.type

    /**
     * Every change of the displayed screen goes through here: a screen marked dirty is rebuilt
     * first, then its root view becomes the activity's content.
     */
    private fun showTop() {
        val top = topScreen()
        top.refreshIfDirty()
        activity.setContentView(top.rootView)
    }

    /** Shows p alone, as the first screen, once the screens shown are left. */
    fun showSection(p: ItemBuilder) {
        // Closing the screens above first lets each of them handle "#back" and save its choices;
        // then the first screen gets "#back" too, the settings are saved and the stack is replaced
        // by p alone.
        returnToMain()
        if (pages.size > 0) pages[0].page.listener(mapOf("name" to "#back"))
        MemoDict.saveSettings()
        pages.clear()
        pages.add(PageHolder(this, p))
        showTop()
    }

    /** Opens p as a new screen on top. */
    fun pushScreen(p: ItemBuilder) {
        // The new screen is shown at once; the one beneath keeps its state until it is on top
        // again.
        pages.add(PageHolder(this, p))
        showTop()
    }

    /** Shows p in the top screen in place of its page. */
    fun replacePage(p: ItemBuilder) {
        // The screen keeps its place in the stack, so goBack still returns to the same screen
        // below.
        topScreen().setPage(p)
    }

    /** Puts p into the screen under the top one; it is redrawn when the user returns to it. */
    fun replacePreviousPage(p: ItemBuilder) {
        // Used after a page opened over another changed what that page should show, such as the
        // file browser adding a dictionary to the list beneath it.
        val below = getPreviousPage()
        below.setPage(p)
        below.setDirty(true)
    }

    /**
     * Closes the top screen: its page gets "#back", the page then on top "#willback". A listener
     * that navigates while it handles "#back" has already done the rest.
     */
    fun goBack() {
        // The first screen is never closed here.
        if (pages.size < 2) return
        val top = topScreen()
        // The leaving flag keeps "#back" to one call. BackModeListener, for example, calls
        // returnToMain while it handles "#back"; the nested goBack then skips "#back", removes the
        // screen and shows the next one, and when the outer goBack resumes, remove returns false
        // and it stops.
        if (!top.leaving) {
            top.leaving = true
            top.page.listener(mapOf("name" to "#back"))
        }
        if (!pages.remove(top)) return
        // The screen now on top learns that it is shown again, which HistoryListener uses to
        // restore the history list.
        topScreen().page.listener(mapOf("name" to "#willback"))
        showTop()
    }

    fun returnToMain() {
        // Each goBack removes one screen, so the loop ends with only the first screen left.
        while (pages.size > 1) goBack()
    }

    fun showToast(s: String) {
        // Posted to the UI thread, so worker threads such as httpGet's handlers and the backup
        // threads can call it.
        activity.runOnUiThread { Toast.makeText(activity, s, Toast.LENGTH_LONG).show() }
    }

    fun showMessage(s: String) {
        // Posted like showToast; the single button only closes the dialog.
        activity.runOnUiThread { AlertDialog.Builder(activity).setMessage(s).setPositiveButton("确定", null).show() }
    }

    fun refreshAllPages() {
        // Only marks the screens; nothing is redrawn until a screen is shown, so callers follow
        // with refreshTopView for the one on top.
        for (p in pages) p.setDirty(true)
    }

    fun refreshTopView() {
        showTop()
    }

    /** Shows the entries' titles; a choice goes to the page's listener as a "menu" event. */
    private fun showMenu(page: PageHolder, list: List<Map<String, String>>) {
        // Item i of the dialog stands for list[i]; its "name" goes to the page's listener with
        // event "menu", which DirListener handles.
        val titles = list.map { it["title"] }.toTypedArray()
        AlertDialog.Builder(activity).setItems(titles) { _, i ->
            page.page.listener(mapOf("event" to "menu", "name" to list[i]["name"]!!))
        }.show()
    }

    // lookup

    /** The dictionary page: the search field above the current dictionary's words. */
    fun createMainPage(): ItemBuilder {
        // Type MAIN_PAGE, 1, with the search field as its first row.
        val page = ItemBuilder(MAIN_PAGE, "词典")
        page.addText("search", "")
        // The open dictionary is reopened when its file is not the entry at currentWordIndex; a
        // list without that entry opens nothing.
        if (currentDict != null && currentDict!!.filePath != dictList.getOrNull(currentWordIndex)?.fileName) selectDict(currentWordIndex)
        page.attachListener(HistoryListener(page, this))
        // The history list is shown while the search field is empty and the history holds words.
        if (shouldShowHistory(page, "")) page.extras["showHistoryWords"] = true
        return page
    }

    /**
     * Finds the word nearest to s in the current dictionary and puts it into the history. The
     * dictionary page brings its list to it; from any other page its entry opens.
     */
    fun searchWord(s: String) {
        // An empty text or no open dictionary does nothing.
        val dict = currentDict
        if (s.isEmpty() || dict == null) return
        // find gives the nearest word, so a word not in the dictionary still lands on a neighbour.
        val found = dict.find(s)
        // Removing before inserting keeps each word once, newest first: history [b, a] after
        // searching "a" becomes [a, b].
        historyWords.remove(found.word)
        historyWords.insertElementAt(found.word, 0)
        MemoDict.saveSettings()
        val screen = topScreen()
        if (screen.page.type != MAIN_PAGE) {
            openWordFromDict(found.index)
            return
        }
        // The text is written into the search row so the field keeps it when the list is rebuilt,
        // and "wordId" holds the found word's number for the list.
        val page = screen.page
        (page.items[page.getIndex("search")]).attributes["text"] = s
        page.extras.remove("showHistoryWords")
        page.extras["wordId"] = found.index
        screen.refreshAdapters(-1)
        screen.updateHistorySearch(screen.rootView.findViewById(R.id.idRecylerView), s)
    }

    fun openWordFromDict(index: Int) {
        // Needs an open dictionary; index is a word number in it.
        pushScreen(createWordDetailPage(currentDict!!.readEntry(index)))
    }

    /** Opens dictionary i of the list as the current one; a file it cannot read shows why. */
    fun selectDict(i: Int) {
        // The old dictionary is released before the new one is tried, so a failure leaves none
        // open.
        currentDict?.release()
        currentDict = null
        if (i >= dictList.size) return
        val dict = DictFile(dictList[i].fileName)
        // A type of ' ' is treated as a failed open; the file's own error text is shown when it
        // has one.
        if (dict.type == ' ') {
            showMessage(dict.getError() ?: ("无法打开词典" + dictList[i].fileName))
            return
        }
        currentDict = dict
    }

    fun refreshCurrent() {
        // The first screen is marked dirty; it is redrawn now only when it is the only screen,
        // otherwise when the user returns to it.
        MemoDict.saveSettings()
        pages[0].setDirty(true)
        if (pages.size == 1) refreshTopView()
    }

    /** The page shows the history words while its search field holds s, which is empty. */
    fun shouldShowHistory(page: ItemBuilder, s: String): Boolean {
        // Callers pass "", so this is true only while the search field is empty and the history
        // holds at least one word.
        return page.getText("search") == s && historyWords.size > 0
    }

    fun buildMoreMenu(): List<Map<String, String>> {
        // These names are handled by HistoryListener.
        return listOf(
            mapOf("name" to "#search", "title" to "搜索"),
            mapOf("name" to "#translate", "title" to "翻译"),
            mapOf("name" to "#dictManage", "title" to "词典管理")
        )
    }

    fun buildSearchMoreMenu(): List<Map<String, String>> {
        // One entry per dictionary first, then the plain entries: with two dictionaries the names
        // are "#dict 0", "#dict 1", "#search", "#translate", "#dictManage".
        return dictList.mapIndexed { i, d -> mapOf("name" to "#dict $i", "title" to d.name) } + buildMoreMenu()
    }

    fun showMoreMenu(menu: List<Map<String, String>>) {
        // The choice goes to the top page's listener as a "menu" event.
        showMenu(topScreen(), menu)
    }

    /** Lists the dictionaries; a tap makes one the current dictionary, the last row adds one. */
    fun createDictListPage(): ItemBuilder {
        // Type 4, which openFileByType looks for to rebuild this page after a dictionary is added.
        val page = ItemBuilder(4, "词典管理")
        for ((i, d) in dictList.withIndex()) {
            // Only the current dictionary is checked, and only while it is open.
            page.addCheckedTitle("dict $i", d.name, i == currentWordIndex && currentDict != null)
        }
        page.addIconTitle("#addDict", "+", "添加词典")
        page.attachListener { event ->
            val name = event["name"] as String
            if (name == "#addDict") {
                // Browser mode 2 hands the chosen file to openFileByType's dictionary case.
                browse(2)
            } else if (name.startsWith("dict ")) {
                // "dict 3" makes dictionary 3 current; the page then rebuilds itself so the check
                // moves to the new row.
                currentWordIndex = name.substring(5).toInt()
                selectDict(currentWordIndex)
                refreshCurrent()
                replacePage(createDictListPage())
            }
        }
        return page
    }

    /**
     * Type 3. The word's explanation comes from the definition, or from expl when the definition
     * is empty; an edit of the word adds its own label below with the tip on a second line.
     * Building the page also speaks the word.
     */
    fun createWordDetailPage(wo: WordObject): ItemBuilder {
        val page = ItemBuilder(3, wo.word)
        val color = DisplayUtil.themeColors[themeIndex]["text"] as Int
        page.addSizedColorTitle("word", wo.word, DisplayUtil.themeColors[themeIndex]["title"] as Int, DisplayUtil.textSize * 3 / 2)
        // The phonetic line appears when either phonetic setting, dictCount or pageIndex, is 1.
        if (wo.phonetic.isNotEmpty() && (dictCount == 1 || pageIndex == 1)) page.addColorLabel("phonetic", "[" + wo.phonetic + "]", color)
        page.addClickableLabel("definition", wo.definition.ifEmpty { wo.expl }, color, DisplayUtil.textSize)
        editedWords[wo.word]?.let { page.addColorLabel("edited", it.expl + if (it.tip.isEmpty()) "" else "\n" + it.tip, color) }
        page.addButtons("tools", arrayOf(button("#edit", "编辑")), DisplayUtil.textSize)
        // The editor gets the edited version of the word when there is one, and type 28 marks it
        // as opened from this page.
        page.attachListener { if (it["name"] == "#edit") pushScreen(createEditPage(editedWords[wo.word] ?: wo, 28)) }
        speakWord(wo)
        return page
    }

    // search

    /** Searches the current dictionary's words or explanations for a text; the results follow the first three rows. */
    fun createWordSearchPage(s: String): ItemBuilder {
        // Type 9; SearchListener keeps rows 0 to 2, the field and the two button rows, and lists
        // its results after them.
        val page = ItemBuilder(9, "搜索")
        page.addTitledText("searchText", "搜索内容", s)
        page.addButtons("searchButtons", arrayOf(mapOf("name" to "#searchWord", "title" to "搜索单词"),
            mapOf("name" to "#searchExpl", "title" to "搜索解释")), DisplayUtil.textSize)
        page.addButtons("cancelButtons", arrayOf(mapOf("name" to "#cancel", "title" to "取消")), DisplayUtil.textSize)
        page.attachListener(SearchListener(page, this))
        return page
    }

    // translate

    /** The translate page: the two languages, the text, its translation and the actions. */
    fun createTranslatePage(s: String): ItemBuilder {
        // Type 34. The shared fields hold the translation state: languageCode the source language,
        // lastFileName the target, lastDirectory the source text and lastFilePath the translated
        // text. A code is shown by its name, so "en_US" at pair 1 shows element 3, "英语".
        val page = ItemBuilder(34, "翻译")
        page.addSubtitled("srcLanguage", "源语言", languages[getLanguageIndex(languageCode) * 2 + 1])
        page.addSubtitled("desLanguage", "目标语言", languages[getLanguageIndex(lastFileName) * 2 + 1])
        // A non-empty s replaces the saved source text.
        page.addTitledText("srcText", "原文", s.ifEmpty { lastDirectory })
        page.addTitle("desText", lastFilePath)
        page.addButtons("actions", arrayOf(button("#translate", "翻译"), button("#swap", "互换"), button("#cancel", "返回")), DisplayUtil.textSize)
        page.attachListener(ActionHandler(page, this))
        return page
    }

    /** The position of a language code in the pairs of languages; 0 for a code it does not hold. */
    fun getLanguageIndex(code: String): Int {
        // indexOfFirst gives -1 for an unknown code and maxOf turns that into pair 0: "ja_JP"
        // gives 2, a code not in the list gives 0.
        return maxOf(0, (0 until languages.size / 2).indexOfFirst { languages[it * 2] == code })
    }

    // files

    /**
     * Shows a folder: its subfolders, then the files that the menu type's filter takes; "/" lists
     * the storage volumes. The folder is remembered as where the browser opens next time.
     */
    fun openDirectory(menuType: Int, path: String, newPage: Boolean) {
        // The path always ends in the separator here, so "/sdcard/books" becomes "/sdcard/books/"
        // and names can be appended directly.
        val base = if (path.endsWith(FileBrowser.separator)) path else path + FileBrowser.separator
        val menu = ImportMenu.fileMenus[menuType]!!
        // The menu type chooses the title and the file filter; the filter is matched anywhere in a
        // name and ignores case.
        val filter = Regex(menu["filter"]!!, RegexOption.IGNORE_CASE)
        val page = ItemBuilder(8, menu["title"])
        page.addHeader("path", base)
        val names = ArrayList<String>()
        for (name in ImportMenu.listDirectory(base)) {
            if (name == FileBrowser.parentDirName || name.endsWith(FileBrowser.separator)) {
                // Rows are numbered by names.size before the name is added, so "dir N" and "file
                // N" are positions in names, the list DirListener receives; skipped entries take
                // no number.
                page.addIconTitle("dir ${names.size}", "\uf07b", name)
                // Every folder but the parent entry offers the long-press menu.
                if (name != FileBrowser.parentDirName) page.setLongClickable()
            } else if (filter.containsMatchIn(name)) {
                // A file's icon comes from the first filterIcons pattern that matches its name, or
                // the default icon.
                val icon = ImportMenu.filterIcons.entries.firstOrNull { Regex(it.key, RegexOption.IGNORE_CASE).containsMatchIn(name) }
                page.addIconTitle("file ${names.size}", icon?.value ?: "\uf15b", name)
            } else {
                continue
            }
            names.add(name)
        }
        // The root keeps its own path for the listener; any other folder passes base with its
        // trailing separator.
        page.attachListener(DirListener(names, if (path == FileBrowser.separator) FileBrowser.separator else base, this, menuType))
        // Remembered before the page is shown, so browse opens here next time.
        MemoDict.lastDir = base
        MemoDict.saveSettings()
        // Moving inside the browser replaces its page, so going back leaves the browser at once
        // instead of folder by folder.
        if (newPage) pushScreen(page) else replacePage(page)
    }

    /** Opens the browser of a menu type where it was last, or in the MemoDict folder. */
    private fun browse(menuType: Int) {
        // An empty remembered folder falls back to the MemoDict folder.
        openDirectory(menuType, MemoDict.lastDir.ifEmpty { MemoDict.jybDir }, true)
    }

    /** Takes the chosen file for what the browser was opened for, then closes the browser. */
    fun openFileByType(menuType: Int, path: String) {
        // Each case rebuilds the page beneath the browser with setPage and marks it dirty; goBack
        // at the end then closes the browser and shows that page rebuilt.
        when (menuType) {
            2 -> {
                val dict = DictFile(path)
                // An unreadable dictionary keeps the browser open, so another file can be chosen.
                if (dict.type == ' ') {
                    showMessage(dict.getError() ?: path)
                    return
                }
                // The dictionary's own title is used, or the file name when the title is empty; it
                // becomes the current dictionary.
                dictList.add(DictObject(dict.getTitle().ifEmpty { File(path).name }, path))
                currentWordIndex = dictList.size - 1
                currentDict?.release()
                currentDict = dict
                refreshCurrent()
                // The list page is rebuilt only when the browser was opened from it.
                if (getPreviousPage().page.type == 4) replacePreviousPage(createDictListPage())
            }
            7 -> {
                addWareFile(path)
                replacePreviousPage(buildLessonPage())
            }
            6 -> {
                // The same path is never added twice.
                if (!MemoDict.wordListFiles.contains(path)) MemoDict.wordListFiles.add(path)
                MemoDict.saveSettings()
                replacePreviousPage(createWordListsPage())
            }
            4 -> {
                MemoDict.readWordBook(path)
                MemoDict.saveSettings()
                replacePreviousPage(createWordBookPage())
            }
            3 -> {
                // The screens are left first, so that what they save is what the backup replaces.
                returnToMain()
                // The restore runs with only the first screen left; then the stack is emptied and
                // the dictionary page becomes the only screen, so no page shows state from before
                // the restore.
                val message = MemoDict.restoreData(path)
                pages.clear()
                pushScreen(createMainPage())
                showMessage(message)
                // Returns before the final goBack, since the browser was already removed with the
                // rest of the stack.
                return
            }
        }
        goBack()
    }

    fun showMenuForMode(page: PageHolder, list: List<Map<String, String>>, mode: Int) {
        showMenu(page, list)
    }

    // lessons

    /** Plays the lessons' audio, and the words' voices. */
    val soundPlayer = WordSoundPlayer()
    /**
     * Runs the lesson-playback follow every 500 ms and the spoken-word loop every 100 ms on the
     * main thread; removeCallbacksAndMessages(null) cancels both at once.
     */
    private val follower = Handler(Looper.getMainLooper())

    /**
     * The map shape that addButtons and showMenu read.
     */
    private fun button(name: String, title: String) = mapOf("name" to name, "title" to title)

    /** The lessons added; a tap opens one. */
    fun buildLessonPage(): ItemBuilder {
        // Type 2; row "lesson i" stands for lessonFiles[i].
        val page = ItemBuilder(2, "课件")
        for ((i, path) in lessonFiles.withIndex()) page.addSubtitled("lesson $i", File(path).name, path)
        page.addIconTitle("#addLesson", "+", "添加课件")
        page.addIconTitle("#removeLessons", "-", "删除课件")
        page.attachListener { event ->
            val name = event["name"] as String
            when {
                name == "#addLesson" -> browse(7)
                name == "#removeLessons" -> {
                    // The removal page lists the same files; the chosen positions gather in the
                    // shared Ref list and are removed when that page is left.
                    val removal = ItemBuilder(2, "删除课件")
                    for ((i, path) in lessonFiles.withIndex()) removal.addRemovableItem("lesson $i", File(path).name, path, true)
                    val selected = Ref.ObjectRef<MutableList<Int>>()
                    selected.element = ArrayList()
                    removal.attachListener(LessonRemovalHandler(selected, removal, this))
                    pushScreen(removal)
                }
                // "lesson " has seven characters, so "lesson 4" opens lessonFiles[4].
                name.startsWith("lesson ") -> openLesson(lessonFiles[name.substring(7).toInt()])
            }
        }
        return page
    }

    /** Adds a lesson file, or every lesson file of a folder. */
    fun addWareFile(path: String) {
        // A folder gives the files in it that match the lesson filter, sorted by path; a plain
        // file is added without the filter. A folder that cannot be listed adds nothing, and paths
        // already present are skipped.
        val file = File(path)
        val filter = Regex(ImportMenu.fileMenus[7]!!["filter"]!!, RegexOption.IGNORE_CASE)
        val files = if (file.isDirectory) (file.listFiles() ?: arrayOf()).filter { it.isFile && filter.containsMatchIn(it.name) }.sorted()
        else listOf(file)
        for (f in files) if (!lessonFiles.contains(f.path)) lessonFiles.add(f.path)
        MemoDict.saveSettings()
    }

    fun removeEntryAt(i: Int) {
        // Shifts the later lessons down by one, so callers removing several must go from the
        // highest position down.
        lessonFiles.removeAt(i)
        MemoDict.saveSettings()
    }

    /** Opens a lesson as activeLesson and shows it from its first entry. */
    fun openLesson(path: String) {
        // A file that fails to open leaves the previous lesson open.
        val dict = DictFile(path)
        if (dict.type == ' ') {
            showMessage(dict.getError() ?: ("无法打开课件" + path))
            return
        }
        // The new lesson starts at entry 0 in a new reader screen.
        activeLesson?.release()
        activeLesson = dict
        currentEntry = 0
        pushScreen(buildReaderPage())
    }

    /**
     * The open lesson: all its entries in one list (singleLoop), or the current entry alone; a
     * chapter's title stands before the entry it starts at.
     */
    private fun buildReaderPage(): ItemBuilder {
        // Type 7, which followPlayback and scrollListTo look for. In one-list mode every entry is
        // a row; otherwise only the current one is.
        val dict = activeLesson!!
        val page = ItemBuilder(7, dict.getTitle())
        page.addButtons("controls", arrayOf(button("#prev", "上一句"), button("#play", "播放"), button("#next", "下一句"),
            button("#search", "搜索"), button("#list", if (singleLoop) "单句" else "全文")), DisplayUtil.textSize * 3 / 4)
        // The current entry is drawn in the theme's highlight colour, the others in its text
        // colour.
        val colors = DisplayUtil.themeColors[themeIndex]
        // An audio file has no entries to show.
        val range = if (dict.getTotalCount() == 0) IntRange.EMPTY else if (singleLoop) 0 until dict.getTotalCount() else currentEntry..currentEntry
        for (i in range) {
            // pageIndexes lists the entry numbers where chapters start; the header appears only
            // for a chapter with text.
            val chapter = dict.pageIndexes?.indexOf(i) ?: -1
            if (chapter >= 0 && dict.pageTexts!![chapter]!!.isNotEmpty()) page.addHeader("chapter $chapter", dict.pageTexts!![chapter]!!)
            dict.loadEntry(i)
            val color = (if (i == currentEntry) colors["highlightWord"] else colors["text"]) as Int
            page.addSizedColorLabel("entry $i", (dict.original ?: "").trim(), color, DisplayUtil.textSize)
            val translation = dict.getTranslation()
            // Translations are drawn at 90% of the text size.
            if (translation != null) page.addSizedColorLabel("trl $i", translation.trim(), colors["text"] as Int, DisplayUtil.textSize * 9 / 10)
        }
        page.attachListener { event ->
            val name = event["name"] as String
            // showPage rebuilds this page, with a new listener, in the same screen.
            when {
                name == "#back" -> {
                    // Leaving the reader cancels the follow loop and the spoken-word loop and
                    // frees the player.
                    follower.removeCallbacksAndMessages(null)
                    soundPlayer.releasePlayer()
                }
                name == "#prev" -> showPage(currentEntry - 1)
                name == "#next" -> showPage(currentEntry + 1)
                name == "#play" -> updatePlayback()
                name == "#search" -> {
                    val search = ItemBuilder(10, "搜索课件")
                    search.addTitledText("searchText", "搜索内容", "")
                    search.addButtons("searchButtons", arrayOf(button("#search", "搜索")), DisplayUtil.textSize)
                    search.addButtons("cancelButtons", arrayOf(button("#cancel", "取消")), DisplayUtil.textSize)
                    search.attachListener(SearchActionHandler(search, this))
                    pushScreen(search)
                }
                name == "#list" -> {
                    // The mode is saved and the page rebuilt at the same entry.
                    singleLoop = !singleLoop
                    MemoDict.saveSettings()
                    showPage(currentEntry)
                }
                // A tapped row "entry 12" or "trl 12" shows and plays entry 12.
                event.containsKey("index") -> {
                    showPage(name.substring(name.indexOf(' ') + 1).toInt())
                    updatePlayback()
                }
            }
            // Moving while the audio plays restarts it from the new entry's time.
            if ((name == "#prev" || name == "#next") && soundPlayer.mediaPlayer?.isPlaying == true) updatePlayback()
        }
        return page
    }

    /** Makes entry i of the open lesson the current one and shows it. */
    fun showPage(i: Int) {
        // Works on the top screen, so the reader must be on top.
        showEntry(topScreen(), i)
    }

    private fun showEntry(screen: PageHolder, i: Int) {
        // Clamped to the lesson: with 10 entries -1 becomes 0 and 10 becomes 9, and a lesson
        // without entries gives 0.
        currentEntry = i.coerceIn(0, maxOf(0, activeLesson!!.getTotalCount() - 1))
        screen.setPage(buildReaderPage())
        // The page is rebuilt as a whole, then scrolled to the row of the current entry.
        screen.scrollTo(screen.page.getIndex("entry $currentEntry"))
    }

    /** Plays the open lesson's audio from the current entry's time, and follows it entry by entry. */
    fun updatePlayback() {
        // A lesson without audio does nothing.
        val dict = activeLesson ?: return
        val audio = lessonAudio(dict) ?: return
        // Any running follow loop and player are stopped first, so only one playback is ever
        // followed.
        follower.removeCallbacksAndMessages(null)
        soundPlayer.releasePlayer()
        soundPlayer.playFile(audio, entryTime(dict, currentEntry))
        // The first check of the position comes 500 ms after the start.
        follower.postDelayed({ followPlayback() }, 500)
    }

    private fun lessonAudio(dict: DictFile): String? {
        // Type 'a' means the lesson file itself is the audio. Otherwise a file with the same base
        // name is looked for in the order mp3, amr, wav, aac, so "/x/unit1.lrc" first tries
        // "/x/unit1.mp3"; none found gives null.
        if (dict.type == 'a') return dict.filePath
        val base = dict.filePath.substringBeforeLast('.')
        return listOf("mp3", "amr", "wav", "aac").map { "$base.$it" }.firstOrNull { File(it).exists() }
    }

    /**
     * The start position in ms for entry i. A lesson without entries starts at 0; with audioTimes
     * the value comes from getEntryIndexForTime, otherwise from the entry's time text.
     */
    private fun entryTime(dict: DictFile, i: Int): Int {
        if (dict.getTotalCount() == 0) return 0
        if (dict.audioTimes != null) return dict.getEntryIndexForTime(i)
        dict.loadEntry(i)
        return TextUtils2.parseTimeMs(dict.time ?: "")
    }

    /**
     * Maps the playing position to an entry and moves the view when it changed. The loop ends
     * itself once playback stops, another page is on top, or the lesson has no entries.
     */
    private fun followPlayback() {
        val dict = activeLesson ?: return
        if (soundPlayer.mediaPlayer?.isPlaying != true || currentPageId() != 7 || dict.getTotalCount() == 0) return
        val position = soundPlayer.getCurrentPosition()
        val entry = if (dict.audioTimes != null) dict.getTimeAt(position.toLong()) else dict.findEntryByTime(position)
        if (entry != currentEntry) {
            // In one-list mode only the highlight and scroll move; otherwise the single-entry page
            // is rebuilt.
            if (singleLoop) scrollListTo(entry) else showPage(entry)
        }
        follower.postDelayed({ followPlayback() }, 500)
    }

    /** Brings the lesson shown as one list to entry i. */
    fun scrollListTo(i: Int) {
        // Finds the newest reader screen by type, so this works while the search page is still on
        // top; a reader screen must be on the stack.
        showEntry(pages.last { it.page.type == 7 }, i)
    }

    // learning

    /**
     * The word lists: the lists added (rows 0.. in wordListFiles' order), the built-in lists, and
     * the word book.
     */
    fun createWordListsPage(): ItemBuilder {
        // Type 19. The added lists come first, so a list row's event index equals its position in
        // wordListFiles.
        val page = ItemBuilder(19, "词库")
        for ((i, path) in MemoDict.wordListFiles.withIndex()) page.addSubtitled("list $i", File(path as String).name, path)
        // Built-in rows are named "g" plus their code and opened as "res:" plus that name.
        for ((i, code) in MemoDict.gradeCodes.withIndex()) page.addSubtitled("g$code", MemoDict.gradeNames[i], "内置词库")
        page.addIconTitle("#addList", "+", "添加词库")
        page.addIconTitle("#removeLists", "-", "删除词库")
        page.addIconTitle("#wordBook", "\uf02d", "单词本")
        page.attachListener { event ->
            val name = event["name"] as String
            when {
                name == "#addList" -> browse(6)
                name == "#removeLists" -> {
                    val removal = ItemBuilder(19, "删除词库")
                    // All removal rows share the name "list"; ListRemovalHandler works by the row
                    // index, which lines up with wordListFiles.
                    for (path in MemoDict.wordListFiles) removal.addRemovableItem("list", File(path as String).name, path, true)
                    removal.attachListener(ListRemovalHandler(removal, this))
                    pushScreen(removal)
                }
                name == "#wordBook" -> pushScreen(createWordBookPage())
                name.startsWith("list ") -> {
                    MemoDict.currentIndex = event["index"] as Int
                    openWordList(MemoDict.wordListFiles[MemoDict.currentIndex] as String)
                }
                name.startsWith("g") -> openWordList("res:$name")
            }
        }
        return page
    }

    /** The word book's words (rows 0.. in its order), importing and deleting. */
    fun createWordBookPage(): ItemBuilder {
        // Type 20; its word rows start at 0 in activeWordList.items order, which
        // WordRemovalHandler relies on.
        val page = ItemBuilder(20, "单词本")
        for (word in activeWordList.items) page.addTitle("word", word as String)
        page.addIconTitle("#importBook", "+", "导入单词本")
        page.addIconTitle("#deleteWords", "-", "删除单词")
        page.addIconTitle("#learnBook", "\uf02d", "学习单词本")
        page.attachListener { event ->
            when (event["name"]) {
                "#importBook" -> browse(4)
                "#deleteWords" -> {
                    val removal = ItemBuilder(20, "删除单词")
                    for (word in activeWordList.items) removal.addRemovableItem("word", word as String, "", true)
                    removal.attachListener(WordRemovalHandler(removal, this))
                    pushScreen(removal)
                }
                "#learnBook" -> if (activeWordList.items.size > 0) {
                    pageType = 17
                    showWordOnUi(wordAt(activeWordList.count))
                }
            }
        }
        return page
    }

    /** Opens a word list, in its learning order, at the place it was left. */
    fun openWordList(name: String) {
        // The previous list is closed even when the new one then fails to load.
        wordList.close()
        // Built-in lists read the built-in dictionary, which is opened only when it is not already
        // the current one.
        if (name.startsWith("res:")) selectBuiltInDict()
        // A failed load or an empty list shows the message and changes nothing else.
        if (wordList.load(name) < 0 || wordList.getCount() == 0) {
            showMessage("无法读取词库" + name)
            return
        }
        // Built-in lists clear the explanations and names of the last loaded list, so
        // isEnglishMode becomes false.
        if (name.startsWith("res:")) {
            wordList.setTitle(name.substring(4))
            wordMap.clear()
            indexNames = listOf()
        }
        // A place saved under this name is restored; a new list gets a random seed below 100000
        // and starts at 0.
        val place = MemoDict.places[name]
        if (place != null) {
            wordList.restore(place)
        } else {
            wordList.setSeed(MemoDict.random.nextInt(100000))
            wordList.setPosition(0)
        }
        // The order comes from the list's learn mode and is prepared before the first word is
        // read.
        wordList.setMode(deckMode(wordIndex))
        wordList.prepare()
        MemoDict.wordList = name
        pageType = 15
        // -1 differs from every learn mode, so applyLearnMode does its work once for the new list.
        appliedLearnMode = -1
        applyLearnMode()
        showWordOnUi(wordAt(wordList.getPosition()))
    }

    private fun selectBuiltInDict() {
        // Keeps the built-in dictionary open when it already is.
        if (currentDict?.filePath == BUILT_IN_DICT) return
        currentDict?.release()
        currentDict = DictFile(BUILT_IN_DICT)
    }

    /** The word at a place of the list being learned, with what the list, the dictionary and the edits say of it. */
    private fun wordAt(place: Int): WordObject {
        // In the word book, place indexes its items; in a list, place goes through the learning
        // order to a record, whose word readItem returns.
        val word = if (pageType == 17) activeWordList.items[place] as String else wordList.readItem(wordList.getOrder()!![place])
        // Lookup order: the list's own line from wordMap, then the dictionary's exact entry with
        // expl filled from its definition when empty, then a bare object holding only the word.
        val wo = wordMap[word] ?: dictEntry(word)?.also { it.expl = it.expl.ifEmpty { it.definition } } ?: WordObject().also { it.word = word }
        // A user edit overrides the explanation and tip, writing into the object found, which may
        // be the one kept in wordMap.
        editedWords[word]?.let { wo.expl = it.expl; wo.tip = it.tip }
        return wo
    }

    /** The current dictionary's entry of exactly this word, or null. */
    private fun dictEntry(word: String): WordObject? {
        // null also for a dictionary without entries.
        val dict = currentDict
        if (dict == null || dict.getTotalCount() == 0) return null
        val found = dict.find(word)
        // find gives the nearest word; only a match ignoring case counts, so "Apple" finds "apple"
        // while "appl" gives null.
        return if (found.word.equals(word, true)) dict.readEntry(found.index) else null
    }

    /** The explanation is shown although the prompt mode hides it. */
    private var showExpl = false
    /**
     * The learn mode last applied to wordList; -1 forces the next call to apply one.
     */
    private var appliedLearnMode = -1

    /** The order of the list for a learn mode: 1 reversed, 2 shuffled, 3 shuffled per group, else in order. */
    private fun deckMode(learnMode: Int): Byte = (if (learnMode <= 3) learnMode else 0).toByte()

    /**
     * Puts the list in the order of the learn mode, keeping the current word; learn mode 5 starts
     * at a flagged word picked at random. Says whether the list was put in a new order.
     */
    private fun applyLearnMode(): Boolean {
        // The record at the current place is kept so the same word stays current after reordering:
        // order [3, 1, 2] at place 1 holds record 1, and in a new order [1, 2, 3] the place
        // becomes 0.
        val order = wordList.getOrder() ?: return false
        // An unchanged learn mode leaves the order alone.
        if (appliedLearnMode == wordIndex) return false
        appliedLearnMode = wordIndex
        val item = order[wordList.getPosition()]
        wordList.setMode(deckMode(wordIndex))
        wordList.prepare()
        // Learn mode 5 jumps to the pick when there is one; getPick is a record, found in the new
        // order like the kept one.
        val target = if (wordIndex == 5 && wordList.getPick() >= 0) wordList.getPick() else item
        wordList.setPosition(wordList.getOrder()!!.indexOf(target))
        keepPlace()
        return true
    }

    /** Moves to the word before (-1) or after (1) the current one. */
    private fun moveWord(step: Int) {
        // The word book moves through its items and keeps its place in count; the place of a list
        // is saved after each move.
        if (pageType == 17) {
            activeWordList.count = (activeWordList.count + step).coerceIn(0, maxOf(0, activeWordList.items.size - 1))
            showWordOnUi(wordAt(activeWordList.count))
            return
        }
        // Clamped at both ends, so "#prev" on the first word stays on it.
        wordList.setPosition((wordList.getPosition() + step).coerceIn(0, maxOf(0, wordList.getCount() - 1)))
        keepPlace()
        showWordOnUi(wordAt(wordList.getPosition()))
    }

    /**
     * The words beside a place: at place 0 of 3 only the next word, at the last place only the
     * previous one.
     */
    private fun neighbours(place: Int, size: Int): String {
        val word = { i: Int -> if (pageType == 17) activeWordList.items[i] as String else wordList.readItem(wordList.getOrder()!![i]) }
        return (if (place > 0) "上一个: " + word(place - 1) + "  " else "") + (if (place + 1 < size) "下一个: " + word(place + 1) else "")
    }

    private fun keepPlace() {
        // Saved under the name of the list being learned, which openWordList restores the next
        // time.
        val info = PageInfo()
        info.loadFrom(wordList)
        MemoDict.places[MemoDict.wordList] = info
        MemoDict.saveSettings()
    }

    /** Grades the current word, or flips its flag, and counts the list again. */
    private fun markWord(grade: Int) {
        // The mark keeps the grade in its low three bits and the flag in bit 0x80. A grade
        // replaces the low bits and keeps the rest, so mark 0x83 with grade 5 becomes 0x85; grade
        // -1 flips the flag.
        val word = MemoDict.curWord?.word ?: return
        val mark = MemoDict.getMark(word)
        if (grade >= 0) {
            MemoDict.setMark(word, (mark and 0x07.inv()) or grade)
        } else if (mark and 0x80 == 0) {
            MemoDict.setMark(word, mark or 0x80)
        } else if (pageType == 15) {
            wordList.unmark(wordList.getOrder()!![wordList.getPosition()])
        } else {
            MemoDict.setMark(word, mark and 0x7F)
        }
        // A list is prepared again so its counts and order follow the new mark, and its place is
        // saved.
        if (pageType == 15) {
            wordList.prepare()
            keepPlace()
        }
        showWordOnUi(MemoDict.curWord)
    }

    /** The learning page of the current page type, for a word. */
    fun buildWordPage(wo: WordObject?): ItemBuilder {
        // The page type chooses the title and which shared fields hold the prompt mode and the
        // dictionary option.
        val page = ItemBuilder(pageType, if (pageType == 17) "单词本" else wordList.gradeName())
        val colors = DisplayUtil.themeColors[themeIndex]
        // In list mode applyLearnMode may reorder the list; when it did, the word at the new place
        // replaces wo and becomes curWord.
        val word = (if (pageType == 15 && applyLearnMode()) wordAt(wordList.getPosition()).also { MemoDict.curWord = it } else wo) ?: WordObject()
        val promptMode = when (pageType) { 17 -> lastCount; 14 -> colorIndex; else -> groupCount }
        val lookDict = when (pageType) { 17 -> offsetIndex; 14 -> selectedIndex2; else -> cursorPos2 }
        val place: Int
        val size: Int
        if (pageType == 15) {
            val info = PageInfo()
            info.loadFrom(wordList)
            place = wordList.getPosition()
            size = wordList.getCount()
            // List pages show the list's own label; word book pages show the place as "3/10" for
            // count 2 of 10 words.
            page.addSubtitled("label", info.label, neighbours(place, size))
        } else {
            place = activeWordList.count
            size = activeWordList.items.size
            page.addSubtitled("label", "${place + 1}/$size", neighbours(place, size))
        }
        // Learn mode 4 lists the current group's words as "at i", clipped to the list's end.
        if (pageType == 15 && wordIndex == 4) {
            // Browsing: the words of the current group, a tap learns one.
            val group = wordList.pageOf(place)
            val start = wordList.startOf(group)
            for (i in start until minOf(size, start + wordList.sizeOf(group))) page.addTitle("at $i", wordList.readItem(wordList.getOrder()!![i]))
        }
        page.addSizedColorTitle("word", word.word, colors["title"] as Int, DisplayUtil.textSize * 2)
        if (word.phonetic.isNotEmpty() && (dictCount == 1 || pageIndex == 1)) page.addColorLabel("phonetic", "[" + word.phonetic + "]", colors["text"] as Int)
        // The explanation shows with prompt mode 0 or after "#show"; otherwise a row offers to
        // show it.
        if (promptMode == 0 || showExpl) {
            page.addClickableLabel("expl", word.expl, colors["text"] as Int, DisplayUtil.textSize)
            if (word.tip.isNotEmpty()) page.addColorLabel("tip", word.tip, colors["text"] as Int)
        } else {
            page.addTitle("#show", "显示解释")
        }
        // With autoLookDict the current dictionary's entry for the word is shown as well.
        val entry = if (lookDict == 1) dictEntry(word.word) else null
        if (entry != null) page.addClickableLabel("dict", entry.definition, colors["text"] as Int, DisplayUtil.textSize)
        val mark = MemoDict.getMark(word.word)
        // The grade row shows the mark's low three bits.
        page.addGradeItem("grade", word.word, mark and 0x07, true)
        page.addButtons("moves", arrayOf(button("#prev", "上一个"), button("#next", "下一个")), DisplayUtil.textSize)
        page.addButtons("marks", arrayOf(button("#known", "认识"), button("#unknown", "不认识"),
            button("#flag", if (mark and 0x80 == 0) "标记" else "取消标记")), DisplayUtil.textSize)
        if (pageType == 15) {
            val counts = wordList.getGradeCounts()
            // The tally shows the count at grade 0 and grade 5 with the flagged count; the review
            // word appears only when the pick is a valid record.
            page.addSubtitled("tally", "生词 ${counts[0]}  掌握 ${counts[5]}  标记 ${wordList.getFlagged()}",
                if (wordList.getPick() in 0 until wordList.getCount()) "复习: " + wordList.readItem(wordList.getPick()) else "")
        }
        page.addButtons("tools", arrayOf(button("#edit", "编辑"), button("#learnSettings", "学习设置")), DisplayUtil.textSize)
        // The listener keeps word and mark from when the page was built.
        page.attachListener { event ->
            when (event["name"]) {
                "#prev" -> moveWord(-1)
                "#next" -> moveWord(1)
                "#show" -> {
                    // The explanation stays shown until showWordOnUi moves to another word.
                    showExpl = true
                    replacePage(buildWordPage(word))
                }
                "grade" -> markWord(((mark and 0x07) + 1) % 6)
                "#known" -> markWord(5)
                "#unknown" -> markWord(1)
                "#flag" -> markWord(-1)
                "#edit" -> pushScreen(createEditPage(word, 27))
                "#learnSettings" -> pushScreen(createLearnSettingsPage())
                else -> if ((event["name"] as String).startsWith("at ")) {
                    // "at 7" opens the detail page of the word at place 7.
                    pushScreen(createWordDetailPage(wordAt((event["name"] as String).substring(3).toInt())))
                }
            }
        }
        return page
    }

    /** Shows a word on the learning page, which becomes the first screen when it is not shown, and speaks it. */
    fun showWordOnUi(wo: WordObject?) {
        // The explanation starts hidden for every new word.
        MemoDict.curWord = wo
        showExpl = false
        // The newest screen of the current page type is reused. With none, showSection closes all
        // screens and makes the learning page the only one; a reused screen that is not on top is
        // marked dirty so it redraws when shown.
        val screen = pages.lastOrNull { it.page.type == pageType }
        if (screen == null) showSection(buildWordPage(wo)) else {
            screen.setPage(buildWordPage(wo))
            if (screen !== topScreen()) screen.setDirty(true)
        }
        if (wo != null) speakWord(wo)
    }

    /** Edits a word's explanation and tip. */
    fun createEditPage(wo: WordObject, type: Int): ItemBuilder {
        // type is 27 from a learning page and 28 from a detail page. EditWordListener runs while
        // this page is still on top, so currentPageId there is this type.
        val page = ItemBuilder(type, "编辑 " + wo.word)
        page.addTitledText("expl", "解释", wo.expl.ifEmpty { wo.definition })
        page.addTitledText("tip", "提示", wo.tip)
        page.attachListener(EditWordListener(page, wo.word, this))
        return page
    }

    /** The learn mode, prompt mode and checkboxes of the current learning page. */
    fun createLearnSettingsPage(): ItemBuilder {
        // The page type chooses which three shared fields are shown, as in buildWordPage.
        val (learn, prompt, look) = when (pageType) {
            17 -> Triple(markIndex, lastCount, offsetIndex)
            14 -> Triple(fontSize, colorIndex, selectedIndex2)
            else -> Triple(wordIndex, groupCount, cursorPos2)
        }
        val page = ItemBuilder(21, "学习设置")
        // Learn modes 1 and 5 are stored swapped.
        val option = when (learn) { 1 -> 5; 5 -> 1; else -> learn }
        page.addSelector("learnMode", "学习方式", option)
        for ((i, label) in arrayOf("顺序", "复习标记", "乱序", "分组乱序", "浏览", "倒序").withIndex()) page.addCheckbox("learnMode $i", label, i == option)
        page.addSelector("promptMode", "提示方式", prompt)
        for ((i, label) in arrayOf("显示解释", "隐藏解释").withIndex()) page.addCheckbox("promptMode $i", label, i == prompt)
        page.addCheckbox("autoLookDict", "自动查词典", look == 1)
        if (pageType == 14) page.addCheckbox("memoHide", "隐藏已记住的单词", autoAdvance == 1)
        // The values from before the page opened, so BackModeListener can tell whether to rebuild
        // the learning page.
        val oldLearn = Ref.IntRef()
        oldLearn.element = learn
        val oldPrompt = Ref.IntRef()
        oldPrompt.element = prompt
        page.attachListener(BackModeListener(page, Ref.IntRef(), oldLearn, oldPrompt, this))
        return page
    }

    // settings

    /** The settings page; SettingsClickHandler saves its checkboxes when it is left. */
    fun createSettingsPage(): ItemBuilder {
        // Type 5; LoginClickHandler finds the "register" row by that type.
        val page = ItemBuilder(5, "设置")
        page.addHeader("voice", "朗读")
        page.addCheckbox("voiceWord", "朗读单词", hintMode == 1)
        page.addCheckbox("voiceExpl", "朗读解释", gapSize == 1)
        page.addCheckbox("voiceSpell", "朗读拼写", zoomLevel == 1)
        page.addSubtitled("voiceRepeat", "朗读次数", minIndex.toString())
        // activeMode must stay 1 to 5 to index delayLabels.
        page.addSubtitled("voiceDelay", "朗读间隔", delayLabels[activeMode - 1])
        page.addDownload("#voiceLib", "语音库", "下载语音库", downloadManager.createDownload(MemoDict.serverUrl + "/voice.dat", MemoDict.jybDir + "voice.dat", 5, "#voiceLib"))
        page.addHeader("display", "显示")
        page.addCheckbox("phoneticIPA", "显示英式音标", dictCount == 1)
        page.addCheckbox("phoneticKK", "显示美式音标", pageIndex == 1)
        page.addCheckbox("statusBar", "隐藏状态栏", pageIndexA == 1)
        page.addSubtitled("theme", "主题", DisplayUtil.themeColors[themeIndex]["name"] as String)
        page.addSubtitled("fontSize", "字体大小", getFontSizeNames()[fontSizeIndex])
        page.addHeader("other", "其他")
        page.addTitle("backup", "备份与恢复")
        page.addSubtitled("register", "用户登录", if (MemoDict.autoBackup) "VIP" else "")
        page.addTitle("#upgrade", "检查更新")
        page.addTitle("#debug", "调试信息")
        page.addTitle("about", "关于")
        page.attachListener(SettingsClickHandler(page, this))
        return page
    }

    /** A choice list: the selector row, then one checkbox a label, named "name N". */
    fun buildChoiceMenu(title: String, subtitle: String, name: String, labels: Array<String>, selected: Int): ItemBuilder {
        // Type 6. Checkbox names are the name plus a space and the position, such as "theme 2",
        // which the choice listeners parse after the first space.
        val page = ItemBuilder(6, title)
        page.addSelector(name, subtitle, selected)
        for ((i, label) in labels.withIndex()) page.addCheckbox("$name $i", label, i == selected)
        return page
    }

    /**
     * i is the theme row of the settings page beneath.
     */
    fun buildThemePage(i: Int): ItemBuilder {
        val page = buildChoiceMenu("主题", "选择主题", "theme", DisplayUtil.themeColors.map { it["name"] as String }.toTypedArray(), themeIndex)
        page.attachListener { event ->
            val name = event["name"] as String
            if (name.startsWith("theme ")) {
                // "theme " has six characters, so "theme 2" gives theme 2.
                themeIndex = name.substring(6).toInt()
                val below = getPreviousPage()
                below.page.items[i].attributes["subtitle"] = DisplayUtil.themeColors[themeIndex]["name"] as String
                MemoDict.saveSettings()
                // All screens are marked dirty and the top one, this page, redraws at once in the
                // new colours.
                refreshAllPages()
                refreshTopView()
            }
        }
        return page
    }

    fun buildFontSizePage(i: Int): ItemBuilder {
        val page = buildChoiceMenu("字体大小", "选择字体大小", "fontSize", getFontSizeNames(), fontSizeIndex)
        // PageSelectHandler parses "fontSize N" and relabels row i of the settings page.
        page.attachListener(PageSelectHandler("fontSize", this, i))
        return page
    }

    fun getFontSizeNames(): Array<String> {
        // fontSizeIndex indexes these names.
        return arrayOf("小", "中", "大", "特大")
    }

    /** The app's state and the crash log. */
    fun createDebugPage(): ItemBuilder {
        // Type 11; a read-only view.
        val page = ItemBuilder(11, "调试信息")
        val color = DisplayUtil.themeColors[themeIndex]["text"] as Int
        page.addSubtitled("folder", "MemoDict文件夹", MemoDict.jybDir)
        page.addSubtitled("dicts", "词典", dictList.joinToString("\n") { it.fileName })
        page.addSubtitled("lessons", "课件", lessonFiles.joinToString("\n"))
        page.addSubtitled("voiceLib", "语音库", MemoDict.voiceLibPath ?: "")
        // The network type number is shown as AppUtil returns it.
        page.addSubtitled("network", "网络", AppUtil.getNetworkType(activity).toString())
        page.addHeader("crash", "错误记录")
        // The whole crash log is read into one label; a missing log shows nothing.
        val log = File(MemoDict.jybDir + "crash.log")
        page.addColorLabel("crashLog", if (log.exists()) log.readText() else "", color)
        page.attachListener(EmptyHandler)
        return page
    }

    fun aboutPage(): ItemBuilder {
        // Type 12; a read-only view.
        val page = ItemBuilder(12, "关于")
        page.addSubtitled("name", "MemoDict", "版本 " + getVersionName())
        page.addColorLabel("desc", "英汉词典、翻译、课件学习与背单词。", DisplayUtil.themeColors[themeIndex]["text"] as Int)
        page.attachListener(EmptyHandler)
        return page
    }

    // voice

    /** The sound of a word in the voice library, or null when the library has none. */
    fun loadVoiceData(word: String): ByteArray? {
        // Without a voice library there is no sound.
        val library = MemoDict.voicePlayer ?: return null
        // find gives the nearest record, so its word must equal the word ignoring case, or there
        // is no sound.
        val record = library.find(word).index
        if (!library.readString(record).equals(word, true)) return null
        // locate gives the file path, the byte offset and the byte count; no path or no bytes
        // gives null.
        val place = library.locate(record, 0)
        val size = place[2] as Int
        if (place[0] == null || size == 0) return null
        // use closes the file also when returning from inside the block.
        RandomAccessFile(place[0] as String, "r").use { file ->
            val data = ByteArray(size)
            file.seek((place[1] as Int).toLong())
            file.readFully(data)
            return data
        }
    }

    /**
     * Speaks a word as the settings say: the word, its explanation and its spelling, minIndex
     * times, a pause of activeMode's length after each sound.
     */
    fun speakWord(wo: WordObject) {
        // Any word still speaking is stopped first.
        soundPlayer.stopPlayWord()
        if (MemoDict.voicePlayer == null) return
        // Each round queues the enabled parts, so minIndex 2 with word and spelling on and a voice
        // library gives word, letters, word, letters.
        for (t in 0 until minIndex) {
            if (hintMode == 1) {
                if (MemoDict.hasVoiceLib) soundPlayer.queueDatabaseWord(wo.word) else soundPlayer.queueWord(wo, 1, 1)
            }
            // The explanation is queued only when no voice library is present.
            if (gapSize == 1 && !MemoDict.hasVoiceLib) soundPlayer.queueWord(wo, 2, 1)
            if (zoomLevel == 1) soundPlayer.queueLetterSounds(wo)
        }
        // Nothing enabled means nothing is played and no loop starts.
        if (soundPlayer.commandQueue.isEmpty()) return
        soundPlayer.playNow()
        // The loop starts 100 ms after the first sound.
        follower.postDelayed({ advanceSounds() }, 100)
    }

    /** Starts the next queued sound once the last one has ended and the pause has passed. */
    private fun advanceSounds() {
        // An empty queue ends the loop.
        if (soundPlayer.commandQueue.isEmpty()) return
        // playStates 0 and 5 count as finished. The next sound starts only once the pause of the
        // chosen delay has passed since the last one ended, so activeMode 3 waits 2000 ms.
        val done = soundPlayer.playState == 0 || soundPlayer.playState == 5
        if (done && System.currentTimeMillis() - soundPlayer.completionTime >= VOICE_DELAYS[activeMode - 1]) soundPlayer.startNextIfIdle()
        follower.postDelayed({ advanceSounds() }, 100)
    }

    // backup

    /** Backup, restore, export, and how often a backup is made by itself. */
    fun backupPage(): ItemBuilder {
        // Type 16; BackupActionHandler stores the auto-backup choice when the page is left.
        val page = ItemBuilder(16, "备份与恢复")
        page.addTitle("#backupData", "备份数据")
        page.addTitle("#restoreData", "恢复数据")
        page.addTitle("#exportWords", "导出单词")
        page.addSelector("autoBackup", "自动备份", autoBackupIndex)
        // The choice checkboxes are named "autoBackup 0" to "autoBackup 3", matching
        // autoBackupIndex.
        for ((i, label) in arrayOf("不自动备份", "每天", "每周", "每月").withIndex()) page.addCheckbox("autoBackup $i", label, i == autoBackupIndex)
        page.attachListener(BackupActionHandler(page, "autoBackup", this))
        return page
    }

    /** Writes the words whose grade is kind to a text file of the MemoDict folder. */
    fun exportWordsToFile(kind: Int): String {
        // The words are sorted and the file is overwritten, one word per line with a final line
        // break: kind 3 writes words3.txt.
        val words = MemoDict.records.keys.filter { MemoDict.getScore(it) == kind }.sorted()
        val path = MemoDict.jybDir + "words$kind.txt"
        return try {
            File(path).writeText(words.joinToString("") { it + "\n" })
            "已导出" + words.size + "个单词到" + path
        } catch (e: Exception) {
            "导出出错:$e"
        }
    }

    // account

    /** Sign-in: the user's name and password, or the VIP state once a login granted it. */
    fun buildUserMenu(): ItemBuilder {
        // Type 13, shown as the VIP row after a successful login, otherwise as the login fields.
        val page = ItemBuilder(13, "用户登录")
        if (MemoDict.autoBackup) {
            page.addSubtitled("vip", MemoDict.userId, "VIP")
        } else {
            page.addTitledText("username", "用户名", MemoDict.userId)
            page.addPasswordField("password", "密码", MemoDict.regCode)
            page.addButtons("login", arrayOf(button("#login", "登录")), DisplayUtil.textSize)
        }
        page.attachListener(LoginClickHandler(page, this))
        return page
    }

    /** Fetches the url on a thread of its own and hands the answer, or the error, to the handler. */
    fun httpGet(url: String, handler: (ResponseObject) -> Unit) {
        // The handler runs on the worker thread, so any view work in it must be posted to the UI
        // thread.
        Thread {
            val response = try {
                val conn = URL(url).openConnection() as HttpURLConnection
                // Connecting may take 5 s and reading 10 s before the request fails.
                conn.connectTimeout = 5000
                conn.readTimeout = 10000
                try {
                    // Any status but 200 becomes an IOException, so the handler sees it as an
                    // error like a network failure.
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP " + conn.responseCode)
                    // The whole body is read and decoded as UTF-8.
                    ResponseObject(conn.inputStream.readBytes().toString(Charsets.UTF_8), null)
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Any failure reaches the handler as a response with no body and the exception
                // set.
                ResponseObject(null, e)
            }
            handler(response)
        }.start()
    }

    /** Offers a newer version of the app; its button opens the version's address. */
    class UpgradePrompt {
        /**
         * Needs the UI thread; UpdateCheckHandler posts it there. The dialog is built on
         * MemoDict's activity.
         */
        fun promptUpgrade(name: String, desc: String, version: String, versionDesc: String, url: String) {
            val activity = MemoDict.activity
            AlertDialog.Builder(activity).setTitle("$name $version").setMessage(desc + "\n" + versionDesc)
                .setPositiveButton("下载") { _, _ -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                .setNegativeButton("取消", null).show()
        }
    }


    /**
     * Saves the settings page's choices into the fields for the current page type when the page is
     * left with "#back".
     */
    class BackModeListener(
        private val page: ItemBuilder,
        private val autoLookDict: Ref.IntRef,
        private val oldLearnMode: Ref.IntRef,
        private val oldPromptMode: Ref.IntRef,
        private val controller: WordPageController
    ) : (Map<String, Any?>) -> Unit {
        override fun invoke(it: Map<String, Any?>) {
            if (it["name"]=="#back") {
                // Options 1 and 5 are stored swapped; other values pass through unchanged
                val learnMode = when (val option = page.getSelected("learnMode")) {
                    0 -> 0
                    1 -> 5
                    2 -> 2
                    3 -> 3
                    4 -> 4
                    5 -> 1
                    else -> option
                }
                val promptMode = page.getSelected("promptMode")
                // autoLookDict is the checkbox value, 1 when checked.
                autoLookDict.element = page.getChecked("autoLookDict")
                // The page type decides which fields receive the three settings. Any other type
                // stores none of them but still goes through the change check below.
                when (pageType) {
                    15 -> {
                        wordIndex = learnMode
                        groupCount = promptMode
                        cursorPos2 = autoLookDict.element
                    }

                    17 -> {
                        markIndex = learnMode
                        lastCount = promptMode
                        offsetIndex = autoLookDict.element
                    }

                    14 -> {
                        fontSize = learnMode
                        colorIndex = promptMode
                        selectedIndex2 = autoLookDict.element
                        // Only page type 14 stores the memoHide checkbox.
                        autoAdvance = page.getChecked("memoHide")
                    }
                }
                // The page is rebuilt only when learn or prompt mode differs from the values held
                // before the settings page opened. A change to autoLookDict or memoHide alone is
                // saved but does not redraw.
                if (learnMode != oldLearnMode.element || promptMode != oldPromptMode.element) {
                    // Both shared values are set before the page below is rebuilt.
                    MemoDict.wordLoaded = true
                    MemoDict.maxVersion = promptMode
                    // The learning page under the settings page is rebuilt with the new modes
                    // before the screens are closed.
                    controller.replacePreviousPage(controller.buildWordPage(MemoDict.curWord))
                    // For page type 15 the word is shown only once wordList reports ready. Learn
                    // mode 4 rebuilds the page but never shows the current word.
                    if (pageType != 15 || wordList.isReady() > 0) {
                        // Learn mode 4 relies on the rebuilt page alone.
                        if (learnMode != 4) {
                            controller.showWordOnUi(MemoDict.curWord)
                        }
                    }
                }
                // Called while goBack handles "#back", whose leaving flag keeps the nested calls
                // from sending "#back" again.
                controller.returnToMain()
            }
        }
    }

    /**
     * Ignores every event.
     */
    object NoOpListener : (Map<String, Any?>) -> Unit {
        override fun invoke(it: Map<String, Any?>) {
        }
    }

    /**
     * Handles search by explanation or by word. It lists the matches below the first three fixed
     * items and opens a word when a result is tapped.
     */
    class SearchListener(
        private val page: ItemBuilder,
        private val controller: WordPageController
    ) :
        (Map<String, Any?>) -> Unit {
        override fun invoke(it: Map<String, Any?>) {
            val name = it["name"] as String
            // it["name"] is compared directly, so a missing name matches no branch.
            when {
                it["name"] == "#back" -> {}
                (
                    it["name"] == "#searchExpl"
                    ) || (it["name"] == "#searchWord") -> {
                    val searchExpl = it["name"]=="#searchExpl"
                    val searchText = page.getText("searchText")
                    // An empty query returns early and leaves the previous results on the page.
                    if (searchText == "") return

                    // Remove previously added results (keep items 0-2)
                    for (index in page.items.size - 1 downTo 3) {
                        // Rows 0 to 2 hold the field and buttons; results start at row 3.
                        page.items.removeAt(index)
                    }

                    // Each search resumes one past the last match id, so a hit at id 12 makes the
                    // next search start at 13. The loop ends only when the search returns null.
                    var start = 0
                    while (true) {
                        val found = if (searchExpl) {
                            MemoDict.findExplanationContaining(currentDict, searchText, start)
                        } else {
                            MemoDict.findWordContaining(currentDict, searchText, start)
                        }
                        if (found == null) break
                        start = found.index
                        // Each match becomes a row of its word at 90% and its explanation at 80%
                        // of the text size.
                        page.addDetailedItem(
                            "searchId " + start,
                            found.word,
                            (DisplayUtil.textSize * 0.9f).toInt(),
                            found.expl,
                            (DisplayUtil.textSize * 0.8f).toInt(),
                            false
                        )
                        start++
                    }
                    // Replacing the page and hiding the keyboard touch views, so they are posted
                    // to the UI thread.
                    controller.activity.runOnUiThread {
                        controller.replacePage(page)
                        controller.topScreen().hideKeyboard()
                        DisplayUtil.hideKeyboard(controller.activity)
                    }
                }
                it["name"] == "#cancel" -> controller.goBack()
                name.startsWith("searchId ") -> {
                    // An item named "searchId 12" opens word id 12. Everything after the first
                    // space is parsed.
                    val id = name.substring(name.indexOf(" ") + 1).toInt()
                    controller.activity.runOnUiThread { controller.openWordFromDict(id) }
                }
            }
        }
    }

    /**
     * Handles the history list, dictionary switching and the search, translate and management
     * entries.
     */
    class HistoryListener(
        private val page: ItemBuilder,
        private val controller: WordPageController
    ) :
        (Map<String, Any?>) -> Unit {
        override fun invoke(it: Map<String, Any?>) {
            when {
                // Row taps of the main page's list carry the row position as "index".
                it.containsKey("index") -> {
                    // While the history shows, a row's name is its history word and searching it
                    // moves it to the front.
                    if (page.extras.containsKey("showHistoryWords")) {
                        val index = it["index"] as Int
                        // An index equal to the history size is the entry after the last history
                        // word. It clears the history instead of searching.
                        if (index == historyWords.size) {
                            historyWords.removeAllElements()
                            page.extras.remove("showHistoryWords")
                            val screen = controller.topScreen()
                            val recyclerView = screen.rootView.findViewById<RecyclerView>(R.id.idRecylerView)
                            screen.updateHistorySearch(recyclerView,"")
                            screen.refreshAdapters(-1)
                        } else {
                            controller.searchWord(it["name"] as String)
                        }
                    } else {
                        // Without the history flag, the list index is used directly as the word
                        // id.
                        val index = it["index"] as Int
                        controller.openWordFromDict(index)
                    }
                }

                else -> {
                    val name = it["name"] as String
                    when {
                        name.startsWith("#dict ") -> {
                            val indexText = name.substring(name.indexOf(" ") + 1)
                            // A name like "#dict 3" selects dictionary 3, then re-runs the current
                            // search text against it.
                            val dictIndex = indexText.toInt()
                            val s = page.getText("search")
                            controller.selectDict(dictIndex)
                            // Stored after the dictionary opens; refreshCurrent then saves it with
                            // the settings.
                            currentWordIndex = dictIndex
                            controller.refreshCurrent()
                            // The search text is looked up again in the newly opened dictionary.
                            controller.searchWord(s)
                        }

                        name == "#more" -> {
                            // The plain menu is used when there is no search text or fewer than
                            // two dictionaries. Otherwise the search-specific menu is shown.
                            if (page.getText("search").isEmpty() || dictList.size < 2) {
                                controller.showMoreMenu( controller.buildMoreMenu())
                            } else {
                                controller.showMoreMenu( controller.buildSearchMoreMenu())
                            }
                        }

                        name == "#back" -> {
                            if (controller.currentPageId() == 27) {
                                controller.returnToMain()
                            }
                        }

                        // Sent when a screen above the dictionary page closes.
                        name == "#willback" -> {
                            // The flag is set before the adapters refresh so the list redraws with
                            // history words.
                            if (controller.shouldShowHistory(page,"")) {
                                page.extras["showHistoryWords"] = true
                            }
                            val screen = controller.topScreen()
                            val recyclerView = screen.rootView.findViewById<RecyclerView>(R.id.idRecylerView)
                            screen.refreshAdapters(-1)
                            screen.updateHistorySearch(recyclerView,"")
                        }

                        // The list page is pushed over this page, so openFileByType can rebuild it
                        // after a dictionary is added.
                        name == "#dictManage" -> controller.pushScreen(controller.createDictListPage())
                        name == "#search" -> {
                            val s = page.getText("search")
                            controller.pushScreen(controller.createWordSearchPage(s))
                        }

                        name == "#translate" -> {
                            val s = page.getText("search")
                            controller.pushScreen(controller.createTranslatePage(s))
                        }
                    }
                }
            }
        }
    }

    /**
     * Listener of the edit page. On "#back" it keeps the typed explanation and tip as the word's
     * edit in editedWords, which wordAt and createWordDetailPage read.
     */
    class EditWordListener(
        private val page: ItemBuilder,
        private val word: String,
        private val controller: WordPageController
    ) :
        (Map<String, Any?>) -> Unit {
        override fun invoke(it: Map<String, Any?>) {
            if (it["name"] == "#back") {
                // The texts are read when the page is left, so every change is kept without a save
                // button.
                val expl = page.getText("expl")
                val tip = page.getText("tip")
                val edited = WordObject()
                edited.word = word
                edited.expl = expl
                edited.setTip(tip)
                // The edit is recorded even for words not in wordMap. Only words found there are
                // updated, redrawn and written to the file.
                editedWords[word] = edited

                if (wordMap.containsKey(word)) {
                    val existing = wordMap[word]
                    existing!!.expl = expl
                    existing.setTip(tip)
                    // On page 27 the word page is rebuilt; any other page gets the detail page.
                    if (controller.currentPageId() == 27) {
                        // The page beneath is rebuilt with the new text and redrawn when the edit
                        // page has closed.
                        controller.replacePreviousPage(controller.buildWordPage(existing))
                    } else {
                        controller.replacePreviousPage(controller.createWordDetailPage(existing))
                    }
                    // The line is written as word[]expl|tip, so "apple", "fruit", "red" gives
                    // "apple[]fruit|red".
                    writeTxtFile(
                        (MemoDict.editWordFilePath),
                        (word + "[]" + expl) + "|" + tip
                    )
                }
            }
        }
    }

    /**
     * Handles a file browser list. A tap enters a directory or opens a file, and a long press
     * offers batch-adding lessons or entering the directory.
     */
    class DirListener(
        private val dirNames: List<String>,
        private val basePath: String,
        private val controller: WordPageController,
        private val menuType: Int
    ) :
        (Map<String, Any?>) -> Unit {
        override fun invoke(it: Map<String, Any?>) {
            when {
                // Only folder rows other than the parent entry are long-clickable, so index is a
                // position in dirNames.
                it["event"] == "longclick" -> {
                    val name = it["name"] as String?
                    // A name like "dir 3" gives index 3 into dirNames.
                    val indexText = name!!.substring(name.indexOf(" ") + 1)
                    val index = indexText.toInt()
                    val dirName = dirNames[index]
                    val dirPath = basePath + dirName
                    val list = ArrayList<Map<String, String>>()
                    list.add(
                        mapOf(
                            "name" to ("#addBatchLessons path:" + dirPath),
                            "title" to ("批量添加课件")
                        )
                    )
                    list.add(
                        mapOf(
                            "name" to ("#intoDir path:" + dirPath),
                            "title" to ("进入文件夹")
                        )
                    )
                    // The menu's choice comes back to this same listener as a "menu" event, since
                    // the browser page is on top.
                    controller.showMenuForMode(controller.topScreen(), list, 4)
                }

                it["event"] == "menu" -> {
                    val name = it["name"] as String?
                    when {
                        name!!.startsWith("#intoDir ") -> {
                            // The first colon is the one in the "path:" prefix, so colons inside
                            // the path itself are kept.
                            val dirPath = name.substring(name.indexOf(":") + 1)
                            controller.openDirectory(menuType, dirPath, false)
                        }

                        name.startsWith("#addBatchLessons ") -> {
                            val path = name.substring(name.indexOf(":") + 1)
                            // Adding lesson files runs off the UI thread. Leaving the page and
                            // pushing the lesson page are posted back to the UI thread.
                            Thread {
                                controller.addWareFile(path)
                                controller.activity.runOnUiThread {
                                    // goBack closes the browser first, so replacePage rebuilds the
                                    // screen that was beneath it as the lesson page.
                                    controller.goBack()
                                    controller.replacePage(controller.buildLessonPage())
                                }
                            }.start()
                        }
                    }
                }

                it.containsKey("index") -> {
                    val name = it["name"] as String?
                    val indexText = name!!.substring(name.indexOf(" ") + 1)
                    val index = indexText.toInt()
                    // "dir 3" and "file 3" both name position 3 in dirNames.
                    if (name.startsWith("dir ")) {
                        var target = dirNames[index]
                        if (target == FileBrowser.parentDirName) {
                            // Going up from a storage root leads to "/", otherwise to the parent directory
                            target = ""
                            for (volume in AppUtil.storageVolumes) {
                                // Volume paths get a trailing "/" so they compare equal to
                                // basePath, which ends in one.
                                val volumePath = ((volume as Map<*, *>)["path"] as String) + "/"
                                // A path ending in the separator is compared with basePath to
                                // detect a storage root.
                                if (volumePath == basePath) {
                                    target = "/"
                                    break
                                }
                            }
                            if (target.isEmpty()) {
                                // The search starts before basePath's trailing separator. With
                                // "/", "/sdcard/books/" finds index 7 and gives "/sdcard/".
                                val separatorIndex = basePath.lastIndexOf(
                                    FileBrowser.separatorChar,
                                    basePath.length - "/".length - 1
                                )
                                target = if (separatorIndex != -1) {
                                    basePath.substring(0, separatorIndex + 1)
                                } else {
                                    FileBrowser.separator
                                }
                            }
                        } else if (basePath !== FileBrowser.separator) {
                            // A folder name ends in the separator, so "/sdcard/" plus "books/"
                            // gives "/sdcard/books/".
                            target = basePath + target
                        }
                        // The chosen directory is stored before it is opened.
                        MemoDict.lastDir = target
                        controller.openDirectory(menuType, target, false)
                    } else if (name.startsWith("file ")) {
                        // The file's full path goes to the action of the browser's mode, which
                        // also closes the browser.
                        val fileName = dirNames[index]
                        controller.openFileByType(menuType, basePath + fileName)
                    }
                }
            }
        }
    }

    /**
     * Listener of the source-language choice page opened by ActionHandler. selectedLang and
     * itemIndex are shared Ref cells: the current choice and the position of the translate page's
     * source-language row.
     */
    class LangSelectListener(
        private val selectedLang: Ref.IntRef,
        private val controller: WordPageController,
        private val itemIndex: Ref.IntRef
    ) :
        (Map<String, Any?>) -> Unit {
        override fun invoke(it: Map<String, Any?>) {
            // Only names of the form "lang N" change anything; the selector row and "#back" are
            // ignored.
            val name = it["name"] as String?
            if (name!!.startsWith("lang ")) {
                val indexText = name.substring(name.indexOf(" ") + 1)
                val langIndex = indexText.toInt()
                selectedLang.element = langIndex
                // The translate page is the screen below the choice page, and its row is marked
                // dirty to redraw on return.
                val screen = controller.getPreviousPage()
                val item = screen.page.items[itemIndex.element]
                // languages holds pairs, with the code at an even index and its label at the next
                // odd one. Choice 2 reads the code at 4 and the label at 5.
                item.attributes["subtitle"] = controller.languages[selectedLang.element * 2 + 1]
                // Marks the previous page so its changed subtitle is redrawn.
                screen.setDirty(true)

                // languageCode is the source code that createTranslatePage and "#swap" read.
                languageCode = controller.languages[selectedLang.element * 2]
            }
        }
    }

    /**
     * Listener of the target-language choice page, with the same Ref cells as LangSelectListener.
     */
    class LangSelectTargetListener(
        private val selectedLang: Ref.IntRef,
        private val controller: WordPageController,
        private val itemIndex: Ref.IntRef
    ) :
        (Map<String, Any?>) -> Unit {
        override fun invoke(it: Map<String, Any?>) {
            val name = it["name"] as String?
            if (name!!.startsWith("lang ")) {
                val indexText = name.substring(name.indexOf(" ") + 1)
                val langIndex = indexText.toInt()
                selectedLang.element = langIndex
                val screen = controller.getPreviousPage()
                val item = screen.page.items[itemIndex.element]
                // The row at itemIndex on the translate page shows the new target language's name.
                item.attributes["subtitle"] = controller.languages[selectedLang.element * 2 + 1]
                screen.setDirty(true)

                // Same pairing as the language list, but the code is stored as lastFileName.
                lastFileName = controller.languages[selectedLang.element * 2]
            }
        }
    }


    /**
     * Reacts only to names of the form "<prefix> N". N is taken after the first space, so the
     * prefix must not contain a space. A non-numeric N throws NumberFormatException.
     */
    class PageSelectHandler(private val prefix: String, private val controller:WordPageController, private val index:Int) : (Map<String, Any?>) -> Unit {
        /**
         * index is the font-size row of the settings page beneath.
         */
        override fun invoke(event: Map<String, Any?>) {
            val name = event["name"] as String
            if (name.startsWith("$prefix ")) {
                val sizeText = name.substring(name.indexOf(" ") + 1)
                // "fontSize 3" gives index 3, shown as "特大".
                fontSizeIndex = Integer.parseInt(sizeText)
                // The selection page is on top, so the row to relabel belongs to the page beneath
                // it.
                val previousPage:PageHolder = controller.getPreviousPage()
                previousPage.page.items.get(index).attributes.put("subtitle",  controller.getFontSizeNames()[fontSizeIndex])
                previousPage.setDirty(true)
                val ac: MemoDict = controller.activity as MemoDict
                // The new size is applied before every screen is rebuilt, so the rebuilt rows use
                // it.
                ac.applyFontSize()
                controller.refreshAllPages()
                controller.refreshTopView()
            }
        }
    }

    /**
     * Prints the text to standard output after each change; the other two callbacks do nothing.
     */
    class InputWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            println("1onTextChanged s:$s")
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Listener of the translate page built by createTranslatePage.
     */
    class ActionHandler(private val page:ItemBuilder, private val controller:WordPageController) : (Map<String, Any?>) -> Unit {
        override fun invoke(event: Map<String, Any?>) {
            val action = event["name"] as String
            // "srcLanguage" and "desLanguage" come from row taps, so the event carries the row's
            // "index".
            when (action) {
                "#back" -> {

                }
                "#translate" -> {
                    // The field's current text is read at the tap.
                    val text = page.getText("srcText")
                    // The text is stored before the empty check, so an empty entry still
                    // overwrites the saved source text.
                    lastDirectory = text
                    if (text == "")
                    return;
                    // Hiding the keyboard touches views, so it runs on the UI thread.
                    controller.activity.runOnUiThread {
                        controller.topScreen().hideKeyboard()
                        DisplayUtil.hideKeyboard(controller.activity)
                        MemoDict.translate(text)
                   }
                }
                "#swap" -> {
                    // Acts only when the top page is the translate page, type 34.
                    val screen:PageHolder = controller.topScreen()
                    val page = screen.page
                    // page type of the translation page
                    if (page.type == 34) {
                        controller.activity.runOnUiThread{
                            // lastDirectory and lastFilePath hold the source and destination text,
                            // and languageCode and lastFileName hold the source and destination
                            // language codes. Swapping both pairs keeps them matched.
                            val temp = lastDirectory
                            lastDirectory = lastFilePath
                            lastFilePath = temp
                            val t = languageCode
                            languageCode = lastFileName
                            lastFileName = t
                            // After the swap each row is rewritten from the shared fields and the
                            // list refreshed in place.
                            page.items.get(page.getIndex("srcText")).attributes.put("text", lastDirectory)
                            page.items.get(page.getIndex("desText")).attributes.put("title", lastFilePath)
                            page.items.get(page.getIndex("srcLanguage")).attributes.put("subtitle", controller.languages[controller.getLanguageIndex(languageCode) * 2 + 1])
                            page.items.get(page.getIndex("desLanguage")).attributes.put("subtitle", controller.languages[controller.getLanguageIndex(lastFileName) * 2 + 1])
                            screen.refreshAdapters(-1)
                        }
                    }
                }
                "#cancel" -> {
                    controller.goBack()
                }
                "srcLanguage" -> {
                    // Ref cells let the listener read the same selection and row index this
                    // handler set.
                    var itemIndex = Ref.IntRef()
                    // The tapped row's position, which the choice listener relabels on the
                    // translate page.
                    itemIndex.element = event["index"] as Int
                    // page type 6: selection list
                    var languagePage:ItemBuilder = ItemBuilder(6, "源语言");
                    var select = Ref.IntRef()
                    // The current source language is preselected; an unknown code gives pair 0.
                    select.element = controller.getLanguageIndex(languageCode)
                    languagePage.addSelector("lang", "设置源语言", select.element)
                    // languages is read as code/name pairs with the display name at 2*i+1, e.g.
                    // language index 3 maps to element 7. An empty list gives the empty range
                    // 0..-1, and an odd trailing element is skipped.
                    for (i in 0..(controller.languages.size / 2 - 1)) {
                        languagePage.addCheckbox("lang $i", controller.languages[2*i+1], (i == select.element))
                    }
                    languagePage.attachListener(LangSelectListener(select, controller, itemIndex))
                    // The choice page is pushed over the translate page so the listener reaches it
                    // with getPreviousPage.
                    controller.pushScreen(languagePage)
                }
                "desLanguage" -> {
                    var itemIndex = Ref.IntRef()
                    itemIndex.element = event["index"] as Int
                    var languagePage:ItemBuilder = ItemBuilder(6, "目标语言");
                    var select = Ref.IntRef()
                    // The current target language is preselected.
                    select.element = controller.getLanguageIndex(lastFileName)
                    languagePage.addSelector("lang", "设置目标语言", select.element)
                    for (i in 0..(controller.languages.size / 2 - 1)) {
                        languagePage.addCheckbox("lang $i", controller.languages[2*i+1], (i == select.element))
                    }
                    languagePage.attachListener(LangSelectTargetListener(select, controller, itemIndex))
                    controller.pushScreen(languagePage)
                }
            }
        }
    }

    /**
     * Listener of the lesson removal page built in buildLessonPage. Row names are "lesson N", N
     * being the position in lessonFiles when the page was built; selectedRef collects these
     * positions.
     */
    class LessonRemovalHandler(private val selectedRef: Ref.ObjectRef<MutableList<Int>>, private val page:ItemBuilder, private val controller:WordPageController) : (Map<String, Any?>) -> Unit {
        override fun invoke(event:Map<String, Any?>) {
            if (event.containsKey("index")) {
                val itemIndex = event["index"] as Int
                // Example: rows lesson 0 to lesson 3. Tapping row 2 collects 2; lesson 3 then sits
                // at row 2, and tapping it collects 3.
                val action = event["name"] as String
                // The number in the name is the entry's original position. itemIndex is the row's
                // current position, which shifts as earlier rows are removed.
                val name = action.substring(action.indexOf(" ") + 1)
                val index = Integer.parseInt(name)
                selectedRef.element.add((index))
                page.removeItem(itemIndex)
                // isDirty is a shared companion field, so it also records removals from an earlier
                // removal page not yet applied.
                controller.topScreen().refreshAdapters(-1)
                // Removals are only collected here and are applied when the page is left with
                // #back.
                isDirty = true
            } else {
                if (event["name"] == "#back" && isDirty) {
                    // remove from the highest index down so earlier removals do not shift later ones
                    selectedRef.element.sort()
                    // With [2, 3] collected, removal runs 3 then 2, so each position still names
                    // the file it was chosen for.
                    selectedRef.element.reverse()
                    // If a removal throws, the remaining indices are skipped, but the lesson page
                    // is still rebuilt.
                    try {
                        for (i in selectedRef.element) {
                            controller.removeEntryAt(i)
                        }
                    } catch (e:Exception) {

                    }
                    // The lesson page beneath is rebuilt from the shortened list and redrawn on
                    // return.
                    var previousPage:PageHolder = controller.getPreviousPage()
                    previousPage.setPage(controller.buildLessonPage())
                    previousPage.setDirty(true)
                    isDirty = false
                }
            }
        }
    }

    /**
     * Listener of the word-list removal page. Unlike lesson removal, each tap removes its list at
     * once, from wordListFiles, this page and the list page beneath.
     */
    class ListRemovalHandler(private val page:ItemBuilder, private val controller:WordPageController) : (Map<String, Any?>) -> Unit {
        override fun invoke(event:Map<String, Any?>) {
            if (event.containsKey("index")) {
                // Rows of this page line up with wordListFiles positions, since all were built
                // from that list in order.
                val index = event["index"] as Int
                MemoDict.wordListFiles.removeElementAt(index)
                // This keeps currentIndex inside the list. With 3 records and currentIndex 2,
                // deleting any record leaves 2 records, so currentIndex becomes 1. Deleting the
                // only record takes it to -1, which the next check raises to 0.
                if (MemoDict.currentIndex >= MemoDict.wordListFiles.size) {
                    MemoDict.currentIndex--
                }
                if (MemoDict.currentIndex < 0) {
                    MemoDict.currentIndex = 0
                }
                // The row goes from this page after the list is removed, so the next tap's index
                // fits the shortened list.
                page.removeItem(index)
                controller.topScreen().refreshAdapters(-1)
                // The same index is removed from the page below, so its rows must line up with
                // wordListFiles positions.
                var previousPage = controller.getPreviousPage()
                previousPage.page.removeItem(index)
                previousPage.refreshAdapters(-1)
            } else {
                if (event["name"] == "#back") {
                }
            }
        }
    }

    /**
     * These values are shared by every controller and handler and persist between pages.
     */
    companion object {
        /**
         * The translate page's source text, stored by "#translate" and swapped by "#swap".
         */
        var lastDirectory: String = ""
        /**
         * The translate page's translated text, shown in its desText row.
         */
        @JvmField var lastFilePath: String = ""
        /**
         * The target language code of the translate page.
         */
        var lastFileName: String = "en_US"
        /**
         * The source language code of the translate page.
         */
        var languageCode:String = "zh_CN"
        /**
         * True while LessonRemovalHandler holds removals not yet applied.
         */
        var isDirty = false
        /**
         * Position in getFontSizeNames.
         */
        var fontSizeIndex = 0

        /**
         * The type number of the dictionary page.
         */
        const val MAIN_PAGE = 1

        // lookup
        var currentDict: DictFile? = null
        /**
         * Each dictionary's name and file; currentWordIndex is a position here.
         */
        val dictList = ArrayList<DictObject>()
        var currentWordIndex = 0
        /**
         * Searched words, newest first and each once.
         */
        val historyWords = Vector<String>()
        /**
         * Position in DisplayUtil.themeColors.
         */
        var themeIndex = 0

        // lessons
        var activeLesson: DictFile? = null
        /** The entry of the open lesson that is shown and played. */
        var currentEntry = 0
        /**
         * The lessons added, each path once, in the order the lesson page lists them.
         */
        val lessonFiles = ArrayList<String>()
        /**
         * True when the reader shows all entries in one list.
         */
        var singleLoop = false

        // learning
        var pageType = 0
        /**
         * pageType is 15 while a list is learned, 17 for the word book, and 14 for a third kind;
         * each keeps its learn mode, prompt mode and dictionary option apart: wordIndex,
         * groupCount, cursorPos2 for 15, markIndex, lastCount, offsetIndex for 17, fontSize,
         * colorIndex, selectedIndex2 for 14.
         */
        var wordIndex = 0
        var groupCount = 0
        var cursorPos2 = 0
        var markIndex = 0
        var lastCount = 0
        var offsetIndex = 0
        var fontSize = 0
        var colorIndex = 0
        var selectedIndex2 = 0
        /**
         * Read and written only for page type 14, from its memoHide checkbox.
         */
        var autoAdvance = 0
        /**
         * The word list being learned, with its order, place and marks.
         */
        var wordList = SessionDeck()
        /**
         * The word book; items are its words and count is its current place.
         */
        var activeWordList = PageState()
        /**
         * The loaded list's words with the explanations their lines give, keyed by word.
         */
        val wordMap = HashMap<String, WordObject>()
        /**
         * User edits of explanations and tips, keyed by word; they override every other source.
         */
        val editedWords = HashMap<String, WordObject>()
        /**
         * The loaded list's words in line order.
         */
        var indexNames: List<String> = listOf()

        /** The built-in dictionary that the built-in lists index. */
        const val BUILT_IN_DICT = "res:/raw/dict"

        /** The word of a list's line: its first word. */
        fun normalizeWord(s: String?): String {
            // Trimmed and split on runs of whitespace: "  apple n. fruit" gives "apple", while
            // null or blank text gives "".
            return s?.trim()?.split(Regex("\\s+"))?.firstOrNull() ?: ""
        }

        /** Keeps the words of the list being loaded, each with the explanation its line gives. */
        fun onListLoaded() {
            // The old list's words are cleared first, so words of two lists never mix.
            wordMap.clear()
            val lines = wordList.source?.lines
            val names = ArrayList<String>()
            for (i in 0 until (wordList.source?.recordCount ?: 0)) {
                // With lines present, a fixed number of characters is cut from both ends of each
                // line before trimming; otherwise the entry's original text is read.
                val line = if (lines != null) lines[i].substring(5, lines[i].length - 6).trim() else {
                    wordList.source!!.loadEntry(i)
                    (wordList.source!!.original ?: "").trim()
                }
                val wo = WordObject()
                wo.index = i
                // The word is the first token and the rest is its explanation: "apple n. fruit"
                // gives "apple" and "n. fruit". A repeated word keeps the later line in wordMap
                // but appears twice in indexNames.
                wo.word = normalizeWord(line)
                wo.expl = line.substring(wo.word.length).trim()
                wordMap[wo.word] = wo
                names.add(wo.word)
            }
            indexNames = names
        }

        /** Adds a line to a text file. */
        fun writeTxtFile(path: String, line: String) {
            // Appends one line, creating the file when it is missing.
            File(path).appendText(line + "\n")
        }

        /** A list of English words is being learned, so the English dictionary answers from it. */
        fun isEnglishMode(): Boolean {
            // True only after onListLoaded has found at least one line.
            return indexNames.isNotEmpty()
        }

        // settings
        var hintMode = 0
        /**
         * hintMode and these fields hold the settings checkboxes as getChecked gives them; readers
         * compare with 1.
         */
        var gapSize = 0
        var zoomLevel = 0
        var dictCount = 1
        var pageIndex = 0
        var pageIndexA = 0
        /**
         * Times each word is spoken, 1 to 5.
         */
        var minIndex = 1
        /**
         * 1 to 5; activeMode - 1 indexes delayLabels and VOICE_DELAYS.
         */
        var activeMode = 1
        var columnCount2 = 1

        /** The pauses between spoken sounds, in ms, for each choice of delayLabels. */
        private val VOICE_DELAYS = intArrayOf(500, 1000, 2000, 3000, 5000)

        // backup
        var autoBackupIndex = 0

        // account
        val upgradePrompt = UpgradePrompt()

        /** The app's version name. */
        fun getVersionName(): String {
            // A package without a version name gives "".
            return MemoDict.activity.packageManager.getPackageInfo(MemoDict.activity.packageName, 0).versionName ?: ""
        }

        /** The login protocol's encoding, its own inverse: letters turn by 13, digits by 5. */
        fun decodeText(s: String): String {
            // Letters move 13 places and digits 5 within their range, so "a7Z" becomes "n2M", and
            // turning "n2M" again gives "a7Z".
            return String(CharArray(s.length) {
                val c = s[it]
                when (c) {
                    in 'a'..'z' -> 'a' + (c - 'a' + 13) % 26
                    in 'A'..'Z' -> 'A' + (c - 'A' + 13) % 26
                    in '0'..'9' -> '0' + (c - '0' + 5) % 10
                    else -> c
                }
            })
        }

        fun logInfo(s: String) {
            // Logs at info level under the tag "MemoDict".
            Log.i("MemoDict", s)
        }
    }
}
