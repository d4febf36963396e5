package com.evnetor.memodict

import androidx.recyclerview.widget.RecyclerView
import app.book.ItemBuilder
import app.book.ListItem
import book.WordObject
import com.evnetor.memo.R
import kotlin.jvm.internal.Ref

internal class WordPageController {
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
                    MemoDict.wordLoaded = true
                    MemoDict.maxVersion = promptMode
                    controller.pushPage3(controller.buildWordPage(MemoDict.curWord))
                    // For page type 15 the word is shown only once wordList reports ready. Learn
                    // mode 4 rebuilds the page but never shows the current word.
                    if (pageType != 15 || wordList.isReady() > 0) {
                        if (learnMode != 4) {
                            controller.showWordOnUi(MemoDict.curWord)
                        }
                    }
                }
                controller.returnToMain()
            }
        }
    }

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
                        page.items.removeAt(index)
                    }

                    // Each search resumes one past the last match id, so a hit at id 12 makes the
                    // next search start at 13. The loop ends only when the search returns null.
                    var start = 0
                    while (true) {
                        val found = if (searchExpl) {
                            MemoDict.timeSlots(activeDict, searchText, start)
                        } else {
                            MemoDict.dayFlags(activeDict, searchText, start)
                        }
                        if (found == null) break
                        start = found.id
                        page.addItem(
                            "searchId " + start,
                            found.word.toString(),
                            (DisplayUtil.textSize * 0.9f).toInt(),
                            found.expl.toString(),
                            (DisplayUtil.textSize * 0.8f).toInt(),
                            false
                        )
                        start++
                    }
                    controller.activity.runOnUiThread {
                        controller.pushPage(page)
                        controller.topScreen().hideKeyboard()
                        DisplayUtil.hideSoftInput(controller.activity)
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
                it.containsKey("index") -> {
                    if (page.extras.containsKey("showHistoryWords")) {
                        val index = it["index"] as Int
                        // An index equal to the history size is the entry after the last history
                        // word. It clears the history instead of searching.
                        if (index == mainDictionaries.size) {
                            mainDictionaries.removeAllElements()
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
                            currentWordIndex = dictIndex
                            controller.refreshCurrent()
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

                        name == "#willback" -> {
                            // The flag is set before the adapters refresh so the list redraws with
                            // history words.
                            if (controller.shouldShowMainDict(page,"")) {
                                page.extras["showHistoryWords"] = true
                            }
                            val screen = controller.topScreen()
                            val recyclerView = screen.rootView.findViewById<RecyclerView>(R.id.idRecylerView)
                            screen.refreshAdapters(-1)
                            screen.updateHistorySearch(recyclerView,"")
                        }

                        name == "#dictManage" -> controller.pushPage2(controller.createDictListPage())
                        name == "#search" -> {
                            val s = page.getText("search")
                            controller.pushPage2(controller.createWordSearchPage(s))
                        }

                        name == "#translate" -> {
                            val s = page.getText("search")
                            controller.pushPage2(controller.createTranslatePage(s))
                        }
                    }
                }
            }
        }
    }

    class EditWordListener(
        private val page: ItemBuilder,
        private val word: String,
        private val controller: WordPageController
    ) :
        (Map<String, Any?>) -> Unit {
        override fun invoke(it: Map<String, Any?>) {
            if (it["name"] == "#back") {
                val expl = page.getText("expl")
                val tip = page.getText("tip")
                val edited = WordObject()
                edited.word = word
                edited.expl = expl
                edited.setTip(tip)
                // The edit is recorded even for words not in wordMap. Only words found there are
                // updated, redrawn and written to the file.
                COMPANION.editedWords[word] = edited

                if (COMPANION.wordMap.containsKey(word)) {
                    val existing = COMPANION.wordMap[word] as WordObject?
                    existing!!.expl = expl
                    existing.setTip(tip)
                    // On page 27 the word page is rebuilt; any other page gets the detail page.
                    if (controller.currentPageId() == 27) {
                        controller.pushPage3(controller.buildWordPage(existing))
                    } else {
                        controller.pushPage3(controller.createWordDetailPage(existing))
                    }
                    // The line is written as word[]expl|tip, so "apple", "fruit", "red" gives
                    // "apple[]fruit|red".
                    COMPANION.writeTxtFile(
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
        private val pageIndex: Int
    ) :
        (Map<String, Any?>) -> Unit {
        override fun invoke(it: Map<String, Any?>) {
            when {
                it["event"] == "longclick" -> {
                    val rawName = it["name"] as String?
                    val name = rawName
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
                    val topPage = controller.pages[controller.pages.size - 1] as ItemListPresenter
                    controller.showMenuForMode(topPage, list, 4)
                }

                it["event"] == "menu" -> {
                    val rawName = it["name"] as String?
                    val name = rawName
                    when {
                        name!!.startsWith("#intoDir ") -> {
                            // The first colon is the one in the "path:" prefix, so colons inside
                            // the path itself are kept.
                            val dirPath = name.substring(name.indexOf(":") + 1)
                            controller.openDirectory(pageIndex, dirPath, false)
                        }

                        name.startsWith("#addBatchLessons ") -> {
                            val path = name.substring(name.indexOf(":") + 1)
                            // Adding lesson files runs off the UI thread. Leaving the page and
                            // pushing the lesson page are posted back to the UI thread.
                            Thread {
                                controller.addWareFile(path)
                                controller.activity.runOnUiThread {
                                    controller.goBack()
                                    controller.pushPage(controller.buildLessonPage())
                                }
                            }.start()
                        }
                    }
                }

                it.containsKey("index") -> {
                    val rawName = it["name"] as String?
                    val name = rawName
                    val indexText = name!!.substring(name.indexOf(" ") + 1)
                    val index = indexText.toInt()
                    if (name.startsWith("dir ")) {
                        var target = dirNames[index]
                        if (target == FileBrowser.parentDirName) {
                            // Going up from a storage root leads to "/", otherwise to the parent directory
                            target = ""
                            for (volume in StorageUtil.storageVolumes) {
                                // Volume paths get a trailing "/" so they compare equal to
                                // basePath, which ends in one.
                                val volumePath = ((volume as Map<*, *>)["path"] as String) + "/"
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
                            target = basePath + target
                        }
                        // The chosen directory is stored before it is opened.
                        MemoDict.lastDir = target
                        controller.openDirectory(pageIndex, target, false)
                    } else if (name.startsWith("file ")) {
                        val fileName = dirNames[index]
                        controller.openFileByType(pageIndex, basePath + fileName)
                    }
                }
            }
        }
    }

    class LangSelectListener(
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
                val screen = controller.previousPage
                val item = screen.page.items[itemIndex.element] as ListItem
                // History holds pairs, with the code at an even index and its label at the next
                // odd one. Choice 2 reads the code at 4 and the label at 5.
                item.attributes["subtitle"] = controller.history[selectedLang.element * 2 + 1]
                // Marks the previous page so its changed subtitle is redrawn.
                screen.setDirty(true)

                COMPANION.languageCode = controller.history[selectedLang.element * 2]
            }
        }
    }

    class LangSelectFileListener(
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
                val screen = controller.previousPage
                val item = screen.page.items[itemIndex.element] as ListItem
                item.attributes["subtitle"] = controller.history[selectedLang.element * 2 + 1]
                screen.setDirty(true)

                // Same pairing as the language list, but the code is stored as lastFileName.
                COMPANION.lastFileName = controller.history[selectedLang.element * 2]
            }
        }
    }
}
