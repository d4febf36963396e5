/*
 * Downloads one file on a background thread, resumes a partial download, and reports progress,
 * completion and failure on the UI thread. startDownload starts a thread that runs runDownload.
 * runDownload records the task in downloads, streams bytes into a ".download" file and posts
 * percent text to updatePercent. At the end it renames the file and posts markFinished, which
 * makes the file the voice library; errors post reportFailure and set the task's status. The UI
 * callbacks touch a row only when the top page still shows it.
 */
package com.evnetor.memodict

import android.util.Log
import app.book.DownloadFile
import app.book.DownloadTask
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadManager {

    /**
     * Every task that has been started. Download threads add to this list, so each add is made
     * under a lock on the list itself.
     */
    val downloads = mutableListOf<DownloadTask>()

    /**
     * Runs on the worker thread that startDownload creates; owner is the manager whose list
     * records the task.
     */
    private fun runDownload(downloadObject: DownloadTask, owner: DownloadManager, urlPath: String, filePath: String) {
        var preProgressStr = ""
        var conn: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var file: FileOutputStream? = null
        try {
            downloadObject.status = 2
            synchronized(owner.downloads) { owner.downloads.add(downloadObject) }

            val url = URL(urlPath)
            conn = url.openConnection() as HttpURLConnection
            conn.setConnectTimeout(5 * 1000)
            conn.setReadTimeout(10 * 1000)
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Identity encoding keeps contentLength equal to the bytes actually read, which the
            // percent arithmetic depends on.
            conn.setRequestProperty("Accept-Encoding", "identity")

            // Bytes go to a ".download" file and are renamed only after the stream ends, so the
            // final path never holds a partial file.
            val filePartPath = filePath + ".download"
            val filePart = File(filePartPath)
            // resume after the bytes already in the partial file
            var progress: Long = 0
            if (filePart.exists()) {
                progress = filePart.length()
            }
            // Asks for the bytes from the current length onward; when no part exists this is
            // "bytes=0-", which is the whole file.
            conn.setRequestProperty("Range", "bytes=" + progress + "-")
            conn.connect()
            // A server that ignores the range sends the whole file, which then replaces the part.
            if (conn.responseCode != HttpURLConnection.HTTP_PARTIAL) progress = 0
            // contentLength counts only the bytes still to come. With 300000 bytes on disk and
            // 700000 to come, fullSize is 1000000.
            val fullSize: Long = conn.contentLength + progress

            inputStream = conn.inputStream
            val buffer = ByteArray(4096)
            // Appends when resuming and overwrites when starting from zero, which includes the
            // case where the server sent the whole file.
            file = FileOutputStream(filePart, progress > 0)
            var len: Int = 0
            var progressPercent: Int
            while (true) {
                len = inputStream.read(buffer)
                if (len <= 0) break
                progress += len.toLong()
                progressPercent = ((progress * 100) / fullSize).toInt()
                file.write(buffer, 0, len)
                // Gives one decimal. 123456 of 1000000 gives "12.3". The UI is posted only when
                // this text changes.
                val progressStr = "${(progress * 100) / fullSize}.${(progress * 1000) / fullSize % 10}"
                if (progressStr != preProgressStr) {
                    preProgressStr = progressStr
                    // Views may only be touched on the main thread, so each row update is posted
                    // there.
                    MemoDict.activity.runOnUiThread({
                        updatePercent(downloadObject, progressStr)     // 可以执行主线程的代码
                    })
                }
            }
            inputStream.close()
            file.close()
            conn.disconnect()
            filePart.renameTo(File(filePath))
            // set voice lib path
            MemoDict.activity.runOnUiThread({
                markFinished(downloadObject, filePath)     // 可以执行主线程的代码
            })

        } catch (e: Exception) {
            Log.e("Exception", e.toString())
            MemoDict.activity.runOnUiThread({
                reportFailure(e)     // 可以执行主线程的代码
            })
            // Status 2 marks a running download and 5 a failed one.
            downloadObject.status = 5
        } finally {
            // Closes the stream, the file and the connection again on every path; runCatching
            // swallows errors from streams that are already closed.
            runCatching { inputStream?.close() }
            runCatching { file?.close() }
            conn?.disconnect()
        }
    }

    private fun updatePercent(downloadObject: DownloadTask, percentStr: String) {
        val ctrl = MemoDict.controller
        val frame = ctrl.topScreen()
        // Updates the row only while the top page is a list showing this download's page id.
        if (frame.page.type != downloadObject.pageId) return
        val pos = frame.page.getIndex(downloadObject.itemName)
        if (pos < 0) return
        val item = frame.page.items[pos]
        // The progress text is written on the task stored in the row, which subtitleOf reads when
        // the row is bound.
        val task = item.attributes.get("download") as DownloadTask
        task.progress = percentStr + "%"
        frame.refreshAdapters(pos)
    }

    private fun markFinished(downloadObject: DownloadTask, filePath: String) {
        val ctrl = MemoDict.controller
        val frame = ctrl.topScreen()
        // The row is marked done (status 6) only when the settings page (type 5) is showing. The
        // voice library path is set in every case.
        if (frame.page.type == 5) {
            val pos = frame.page.getIndex(downloadObject.itemName)
            if (pos >= 0) {
                val item = frame.page.items[pos]
                val task = item.attributes.get("download") as DownloadTask
                task.status = 6
                frame.refreshAdapters(pos)
            }
        }
        MemoDict.voiceLibPath = filePath
        // loadVoiceLib releases any library that is already open before it opens this file.
        MemoDict.loadVoiceLib()
    }

    private fun reportFailure(ex: Exception) {
        MemoDict.controller.showMessage("下载出错:" + ex)
    }

    fun startDownload(downloadObject: DownloadTask) {
        // Only the first file of the download is fetched, on a background thread.
        val urlPath = downloadObject.files[0].urlPath
        val filePath = downloadObject.files[0].filePath
        // runDownload gets this manager as its owner, so the task is added to this manager's
        // downloads.
        val thread = Thread(Runnable { runDownload(downloadObject, this, urlPath, filePath) })
        thread.start()
    }

    /**
     * Wraps one URL and one target path in a single-file task that startDownload can run; pageId
     * and itemName let the UI callbacks find the task's row.
     */
    fun createDownload(urlPath:String, filePath:String, pageId:Int, itemName:String):DownloadTask{
        val files = mutableListOf<DownloadFile>(DownloadFile(urlPath,filePath,-1))
        return DownloadTask(files,-1, pageId, itemName, 0,"")
    }
}
