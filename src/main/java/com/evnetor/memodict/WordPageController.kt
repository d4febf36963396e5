package com.evnetor.memodict

import common.DownloadObject
import app.book.ItemBuilder
import app.book.ListItem
import app.book.ResponseObject
import org.json.JSONObject
import java.net.URLEncoder

class SettingsClickHandler(
    private val page: ItemBuilder,
    private val controller: WordPageController
) : Function1<Map<String, Any?>, Unit> {
    override fun invoke(data: Map<String, Any?>) {
        val name = data["name"]
        when {
            name == "#back" -> {
                WordPageController.hintMode = page.getChecked("voiceWord")
                WordPageController.gapSize = page.getChecked("voiceExpl")
                WordPageController.zoomLevel = page.getChecked("voiceSpell")
                WordPageController.dictCount = page.getChecked("phoneticIPA")
                WordPageController.pageIndex = page.getChecked("phoneticKK")
            }
            name == "statusBar" -> {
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
                val index = data["index"] as Int
                val previousPage = controller.buildChoiceMenu("朗读次数", "自动朗读次数", "voiceRepeat", controller.labelsB, WordPageController.minIndex - 1)
                previousPage.attachListener(VoiceRepeatHandler(controller, index))
                controller.pushPage2(previousPage)
            }
            name == "voiceDelay" -> {
                val index = data["index"] as Int
                val loopMenu = controller.loopMenu
                val previousPage = controller.buildChoiceMenu(
                    "朗读间隔",
                    "自动朗读间隔时间",
                    "voiceDelay",
                    loopMenu,
                    WordPageController.activeMode - 1
                )
                previousPage.attachListener(VoiceDelayHandler(controller, index))
                controller.pushPage2(previousPage)
            }
            name == "theme" -> {
                val index = data["index"] as Int
                val previousPage = controller.buildThemePage(index)
                controller.pushPage2(previousPage)
            }
            name == "fontSize" -> {
                val index = data["index"] as Int
                val previousPage = controller.buildFontSizePage(index)
                controller.pushPage2(previousPage)
            }
            name == "#voiceLib" -> {
                val index = data["index"] as Int
                val item = page.getItems()[index] as ListItem
                val task = item.getAttributes()["download"] as DownloadObject
                if (task.getStatus() != 2 && task.getStatus() != 6) {
                    // When no network is available, block the download and show a toast.
                    if (NetworkUtil.getNetworkType(controller.activity) == 0) {
                        controller.showToast("需要联网才能下载文件")
                    } else {
                        controller.dictStore.startDownload(task)
                    }
                }
            }
            name == "backup" -> {
                val previousPage = controller.backupPage()
                controller.pushPage2(previousPage)
            }
            name == "register" -> {
                val previousPage = controller.buildUserMenu()
                controller.pushPage2(previousPage)
            }
            name == "#upgrade" -> {
                // When no network is available, block the update check and show a toast.
                if (NetworkUtil.getNetworkType(controller.activity) == 0) {
                    controller.showToast("需要联网才能检查更新")
                } else {
                    controller.httpGet("http://www.vocab-service.example/app.json", UpdateCheckHandler(controller))
                }
            }
            name == "#debug" -> {
                controller.pushPage2(controller.createDebugPage())
            }
            name == "about" -> {
                val previousPage = controller.aboutPage()
                controller.pushPage2(previousPage)
            }
        }
    }

    inner class VoiceRepeatHandler(private val controller: WordPageController,
                                   private val selectedPosition: Int) : Function1<Map<String, Any?>, Unit> {
        override fun invoke(data: Map<String, Any?>) {
            val name = data["name"] as String
            if (name.startsWith("voiceRepeat ")) {
                val index = name.substring(name.indexOf(" ") + 1).toInt()
                WordPageController.minIndex = index + 1
                val previousPage = controller.getPreviousPage()
                val item = previousPage.page.getItems()[selectedPosition] as ListItem
                item.getAttributes()["subtitle"] = WordPageController.minIndex.toString()
                previousPage.setDirty(true)
            }
        }
    }

    inner class VoiceDelayHandler(private val controller: WordPageController,
                                  private val selectedPosition: Int) : Function1<Map<String, Any?>, Unit> {
        override fun invoke(data: Map<String, Any?>) {
            val name = data["name"] as String
            if (name.startsWith("voiceDelay ")) {
                val index = name.substring(name.indexOf(" ") + 1).toInt()
                WordPageController.activeMode = index + 1
                val previousPage = controller.getPreviousPage()
                val item = previousPage.page.getItems()[selectedPosition] as ListItem
                val loopMenu = controller.loopMenu
                item.getAttributes()["subtitle"] = loopMenu[WordPageController.activeMode - 1]
                previousPage.setDirty(true)
            }
        }
    }

    inner class UpdateCheckHandler(private val controller: WordPageController) : Function1<ResponseObject, Unit> {
        override fun invoke(response: ResponseObject) {
            if (response.getException() == null) {
                val raw = response.getResponse()
                val json = JSONObject(raw)
                val appVersion = json.get("appVersion").toString()
                val appVersionDesc = json.get("appVersionDesc").toString()
                val appUrl = json.get("appURL").toString()
                val appDesc = json.get("appDesc").toString()
                val appName = appUrl.substring(appUrl.lastIndexOf("/") + 1)
                WordPageController.logInfo("appName:$appName")
                controller.activity.runOnUiThread {
                    showUpdateDialog(appVersion, appName, appDesc, appVersionDesc, appUrl, controller)
                }
            } else {
                controller.showToast("网络访问错误:\r\n" + response.getException())
            }
        }

        private fun showUpdateDialog(appVersion: String,
                                     appName: String,
                                     appDesc: String,
                                     appVersionDesc: String,
                                     appUrl: String,
                                     controller: WordPageController) {
            val currentName = WordPageController.getCurrentName()
            if (appVersion.compareTo(currentName) > 0) {
                WordPageController.colorTable.promptUpgrade(appName, appDesc, appVersion, appVersionDesc, appUrl)
            } else {
                controller.showToast("当前版本是最新版本")
            }
        }
    }
}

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

    private fun showBackupResult(controller: WordPageController) {
        val activity = controller.activity as MemoDict
        val message = activity.backupData()
        controller.showToast(message)
    }

    private fun showExportResult(controller: WordPageController) {
        controller.showToast(controller.exportWordsToFile(1))
        controller.showToast(controller.exportWordsToFile(3))
    }
}

class LoginClickHandler(private val page: ItemBuilder,
                        private val controller: WordPageController) : Function1<Map<String, Any?>, Unit> {
    override fun invoke(data: Map<String, Any?>) {
        when (data["name"]) {
            "#back" -> {
                if (!MemoDict.autoBackup) {
                    MemoDict.userId = page.getText("username")
                    MemoDict.regCode = page.getText("password")
                }
                val previousPage = controller.pages[controller.pages.size - 2]
                if (previousPage.page.getType() == 5) {
                    val index = previousPage.page.getIndex("register")
                    val item = previousPage.page.getItems()[index] as ListItem
                    item.getAttributes()["subtitle"] = if (MemoDict.autoBackup) "VIP" else ""
                    previousPage.refreshAdapters(index)
                }
            }
            "#login" -> {
                if (MemoDict.autoBackup) return
                MemoDict.userId = page.getText("username")
                MemoDict.regCode = page.getText("password")
                val params = JSONObject()
                params.put("u", MemoDict.userId)
                params.put("p", MemoDict.regCode)
                params.put("d", MemoDict.deviceCode)
                val payload = params.toString()
                val encodedPayload = URLEncoder.encode(WordPageController.decodeText(payload), "utf-8")
                val query = "v=${WordPageController.getCurrentName()}&p=$encodedPayload"
                // Block login when no connection exists and show a toast.
                if (NetworkUtil.getNetworkType(controller.activity) == 0) {
                    controller.showToast("需要联网才能登录")
                } else {
                    val url = "http://www.vocab-service.example/api/login.php?$query"
                    controller.httpGet(url, LoginResponseHandler(controller))
                }
            }
        }
    }

    inner class LoginResponseHandler(private val controller: WordPageController) : Function1<ResponseObject, Unit> {
        override fun invoke(response: ResponseObject) {
            if (response.getException() == null) {
                val encoded = response.getResponse() ?: ""
                val decoded = WordPageController.decodeText(encoded)
                val json = JSONObject(decoded)
                when (json.getInt("ret")) {
                    1, 2 -> controller.showToast("用户名或密码错误！")
                    4 -> controller.showToast("不是VIP用户，需要购买VIP会员。 ")
                    0 -> {
                        val rcode = json.getString("rcode")
                        controller.activity.runOnUiThread {
                            saveRcodeAndRefresh(rcode, controller)
                        }
                    }
                }
            } else {
                controller.showToast("网络访问错误:\r\n" + response.getException())
            }
        }

        private fun saveRcodeAndRefresh(rcode: String, controller: WordPageController) {
            MemoDict.extraCode = rcode
            MemoDict.saveSettings()
            if (MemoDict.autoBackup) {
                val menu = controller.buildUserMenu()
                controller.pushPage(menu)
            }
        }
    }
}

object EmptyHandler : Function1<Map<String, Any?>, Unit> {
    override fun invoke(data: Map<String, Any?>) {
    }
}

class DeleteItemHandler(private val page: ItemBuilder,
                        private val controller: WordPageController) : Function1<Map<String, Any?>, Unit> {
    override fun invoke(data: Map<String, Any?>) {
        if (data.containsKey("index")) {
            val index = data["index"] as Int
            val listPresenter = WordPageController.activeWordList
            listPresenter.items.removeElementAt(index)
            listPresenter.position--
            listPresenter.count = index
            if (index >= listPresenter.items.size) {
                if (listPresenter.items.size > 0) {
                    listPresenter.count = listPresenter.items.size - 1
                } else {
                    listPresenter.count = 0
                }
            }
            page.removeItem(index)
            controller.topScreen.refreshAdapters(-1)

            val previousPage = controller.getPreviousPage()
            val previousItemPage = previousPage.page
            previousItemPage.removeItem(index)
            previousPage.refreshAdapters(-1)
            controller.listChanged = true
        } else {
            val name = data["name"]
            if (name == "#back") {
            }
        }
    }
}

class SearchActionHandler(private val page: ItemBuilder,
                          private val controller: WordPageController) : Function1<Map<String, Any?>, Unit> {
    override fun invoke(data: Map<String, Any?>) {
        val name = data["name"] as String
        when {
            name == "#back" -> { }
            name == "#search" -> {
                val query = page.getText("searchText")
                var index = page.getItems().size - 1
                while (index > 2) {
                    page.getItems().removeAt(index)
                    index--
                }
                var start = 0
                var end = WordPageController.activeDict2!!.entryCount
                if (WordPageController.singleLoop) {
                    start = WordPageController.activeDict2!!.extraCount
                    end = WordPageController.activeDict2!!.getTotalCount()
                }
                var i = start
                while (i < end) {
                    WordPageController.activeDict2!!.loadEntry(i)
                    var text = if (WordPageController.activeDict2!!.hasLoaded && WordPageController.activeDict2!!.original != null) {
                        WordPageController.activeDict2!!.original!!
                    } else {
                        ""
                    }
                    if (WordPageController.activeDict2!!.hasTiming && WordPageController.activeDict2!!.getTranslation() != null) {
                        text += " " + WordPageController.activeDict2!!.getTranslation()
                    }
                    if (text.isNotEmpty() && MemoDict.indexOfText(text, query) >= 0) {
                        val id = "searchId $i"
                        val label = MemoDict.getSearchTxt(text, query)
                        val color = (DisplayUtil.themeColors[WordPageController.themeIndex]["text"]!! as Number).toInt()
                        val size = (DisplayUtil.getTextSize() * 0.9f).toInt()
                        page.addSizedColorLabel(id, label, color, size)
                    }
                    i++
                }
                controller.activity.runOnUiThread {
                    showSearchPage(controller, page)
                }
            }
            name == "#cancel" -> {
                controller.goBack()
            }
            name.startsWith("searchId ") -> {
                val index = name.substring(name.indexOf(" ") + 1).toInt()
                controller.activity.runOnUiThread {
                    openSearchItem(index, controller)
                }
            }
        }
    }

    private fun showSearchPage(controller: WordPageController, page: ItemBuilder) {
        controller.pushPage(page)
        controller.topScreen.hideKeyboard()
        DisplayUtil.hideKeyboard(controller.activity)
    }

    private fun openSearchItem(index: Int, controller: WordPageController) {
        if (WordPageController.singleLoop && !WordPageController.activeDict2!!.isAudioBased) {
            controller.scrollListTo2(index)
            controller.goBack()
        } else {
            controller.goBack()
            controller.showPage(index)
            controller.updatePlayback()
        }
    }
}
