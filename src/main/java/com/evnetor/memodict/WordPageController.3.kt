package com.evnetor.memodict

import android.text.Editable
import android.text.TextWatcher
import app.book.ItemBuilder
import app.book.ListItem
import kotlin.jvm.internal.Ref

public class WordPageController() {

    /**
     * Reacts only to names of the form "<prefix> N". N is taken after the first space, so the
     * prefix must not contain a space. A non-numeric N throws NumberFormatException.
     */
    class PageSelectHandler(private val prefix: String, private val controller:WordPageController, private val index:Int) : (Map<String, Any?>) -> Unit {
        override fun invoke(event: Map<String, Any?>) {
            val name = event["name"] as String
            if (name.startsWith("$prefix ")) {
                val sizeText = name.substring(name.indexOf(" ") + 1)
                fontSizeIndex = Integer.parseInt(sizeText)
                // The selection page is on top, so the row to relabel belongs to the page beneath
                // it.
                val topView:PageHolder = controller.getPreviousPage()
                (topView.getPage().getItems().get(index) as ListItem).getAttributes().put("subtitle",  controller.getFontSizeNames()[fontSizeIndex])
                topView.setDirty(true)
                val ac: MemoDict = controller.getActivity() as MemoDict
                ac.applyFontSize()
                controller.refreshAllPages()
                controller.refreshTopView()
            }
        }
    }

    class InputWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            println("1onTextChanged s:$s")
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    class ActionHandler(private val page:ItemBuilder, private val controller:WordPageController) : (Map<String, Any?>) -> Unit {
        override fun invoke(event: Map<String, Any?>) {
            val action = event["name"] as String
            when (action) {
                "#back" -> {

                }
                "#translate" -> {
                    val text = page.getText("srcText")
                    // The text is stored before the empty check, so an empty entry still
                    // overwrites the saved source text.
                    lastDirectory = text
                    if (text == "")
                    return;
                    // Hiding the keyboard touches views, so it runs on the UI thread.
                    controller.getActivity().runOnUiThread {
                        controller.topScreen().hideKeyboard()
                        DisplayUtil.hideKeyboard(controller.getActivity())
                        MemoDict.userId(text)
                   }
                }
                "#swap" -> {
                    val topIndex:PageHolder = controller.topScreen()
                    val page = topIndex.getPage()
                    // page type of the translation page
                    if (page.getType() == 34) {
                        controller.getActivity().runOnUiThread{
                            // lastDirectory and lastFilePath hold the source and destination text,
                            // and languageCode and lastFileName hold the source and destination
                            // language codes. Swapping both pairs keeps them matched.
                            val temp = lastDirectory
                            lastDirectory = lastFilePath
                            lastFilePath = temp
                            val t = languageCode
                            languageCode = lastFileName
                            lastFileName = t
                            (page.getItems().get(page.getIndex("srcText")) as ListItem).getAttributes().put("text", lastDirectory)
                            (page.getItems().get(page.getIndex("desText")) as ListItem).getAttributes().put("title", lastFilePath)
                            (page.getItems().get(page.getIndex("srcLanguage")) as ListItem).getAttributes().put("subtitle", controller.getHistory()[controller.getLanguageIndex(languageCode) * 2 + 1])
                            (page.getItems().get(page.getIndex("desLanguage")) as ListItem).getAttributes().put("subtitle", controller.getHistory()[controller.getLanguageIndex(lastFileName) * 2 + 1])
                            topIndex.refreshAdapters(-1)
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
                    itemIndex.element = event["index"] as Int
                    // page type 6: selection list
                    var page2:ItemBuilder = ItemBuilder(6, "源语言");
                    var select = Ref.IntRef()
                    select.element = controller.getLanguageIndex(languageCode)
                    page2.addSelector("lang", "设置源语言", select.element)
                    // getHistory() is read as code/name pairs with the display name at 2*i+1, e.g.
                    // language index 3 maps to element 7. An empty list gives the empty range
                    // 0..-1, and an odd trailing element is skipped.
                    for (i in 0..(controller.getHistory().size / 2 - 1)) {
                        page2.addCheckbox("lang $i", controller.getHistory()[2*i+1], (i == select.element))
                    }
                    page2.attachListener(LangSelectListener(select, controller, itemIndex))
                    controller.pushPage2(page2)
                }
                "desLanguage" -> {
                    var itemIndex = Ref.IntRef()
                    itemIndex.element = event["index"] as Int
                    var page2:ItemBuilder = ItemBuilder(6, "目标语言");
                    var select = Ref.IntRef()
                    select.element = controller.getLanguageIndex(lastFileName)
                    page2.addSelector("lang", "设置目标语言", select.element)
                    for (i in 0..(controller.getHistory().size / 2 - 1)) {
                        page2.addCheckbox("lang $i", controller.getHistory()[2*i+1], (i == select.element))
                    }
                    page2.attachListener(LangSelectFileListener(select, controller, itemIndex))
                    controller.pushPage2(page2)
                }
            }
        }
    }

    class HistoryHandler(private val selectedRef: Ref.ObjectRef<MutableList<Int>>, private val page:ItemBuilder, private val controller:WordPageController) : (Map<String, Any?>) -> Unit {
        override fun invoke(event:Map<String, Any?>) {
            if (event.containsKey("index")) {
                val itemIndex = event["index"] as Int
                val action = event["name"] as String
                // The number in the name is the entry's original position. itemIndex is the row's
                // current position, which shifts as earlier rows are removed.
                val name = action.substring(action.indexOf(" ") + 1)
                val index = Integer.parseInt(name)
                selectedRef.element.add((index))
                page.removeItem(itemIndex)
                controller.topScreen().refreshAdapters(-1)
                // Removals are only collected here and are applied when the page is left with
                // #back.
                isDirty = true
            } else {
                if (event["name"] == "#back" && isDirty) {
                    // remove from the highest index down so earlier removals do not shift later ones
                    selectedRef.element.sort()
                    selectedRef.element.reverse()
                    // If a removal throws, the remaining indices are skipped, but the lesson page
                    // is still rebuilt.
                    try {
                        for (i in selectedRef.element) {
                            val index = i as Int
                            controller.removeEntryAt(index)
                        }
                    } catch (e:Exception) {

                    }
                    var topView:PageHolder = controller.getPreviousPage()
                    topView.setPage(controller.buildLessonPage())
                    topView.setDirty(true)
                    isDirty = false
                }
            }
        }
    }

    class DeleteItemHandler2(private val page:ItemBuilder, private val controller:WordPageController) : (Map<String, Any?>) -> Unit {
        override fun invoke(event:Map<String, Any?>) {
            if (event.containsKey("index")) {
                val index = event["index"] as Int
                MemoDict.recordList.removeElementAt(index)
                // This keeps currentIndex inside the list. With 3 records and currentIndex 2,
                // deleting any record leaves 2 records, so currentIndex becomes 1. Deleting the
                // only record takes it to -1, which the next check raises to 0.
                if (MemoDict.currentIndex >= MemoDict.recordList.size) {
                    MemoDict.currentIndex--
                }
                if (MemoDict.currentIndex < 0) {
                    MemoDict.currentIndex = 0
                }
                page.removeItem(index)
                controller.topScreen().refreshAdapters(-1)
                // The same index is removed from the page below, so its rows must line up with
                // recordList positions.
                var topView = controller.getPreviousPage()
                var page:ItemBuilder = topView.getPage()
                page.removeItem(index)
                topView.refreshAdapters(-1)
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
        var lastDirectory: String = ""
        var lastFilePath: String = ""
        var lastFileName: String = "en_US"
        var languageCode:String = "zh_CN"
        var isDirty = false
        var fontSizeIndex = 0
    }
}
