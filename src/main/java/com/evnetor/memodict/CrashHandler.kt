/*
 * Installs itself as the process-wide handler for uncaught exceptions. After a crash on any thread
 * it shows a toast from a separate thread and appends a report to a log file under
 * MemoDict.jybDir. The report holds app version, OS and device details, and the stack trace. It
 * then waits three seconds and kills the process. The one shared instance comes from getInstance,
 * and init must run first because the context and log directory are only set there.
 */
package com.evnetor.memodict

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.sql.Date
import java.text.SimpleDateFormat

class CrashHandler : Thread.UncaughtExceptionHandler {
    private val fileName = "crash"
    private val extension = ".log"
    private var logDir = ""
    private lateinit var mContext: Context

    /**
     * The application context is kept rather than the one passed in, so the handler does not hold
     * a reference to an activity.
     */
    fun init(context: Context) {
        Thread.setDefaultUncaughtExceptionHandler(this)
        this.mContext = context.applicationContext
        logDir = MemoDict.jybDir
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        // The crashing thread cannot be relied on to show UI, so the toast gets its own thread
        // with a prepared Looper. Looper.loop blocks that thread until the process is killed.
        Thread{
            showToast()
        }.start()

        writeLog(ex)
        wrapError(ex)
        // The three-second pause gives the toast time to appear before the process is killed.
        SystemClock.sleep(3000)
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    private fun writeLog(e: Throwable) {
        val file = File(logDir)
        if (!file.exists()) {
            file.mkdirs()
        }
        val current = System.currentTimeMillis()
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val time = fmt.format(Date(current))
        // logDir is joined to the name without adding a separator, so it must end with one for the
        // file to land inside that directory.
        val crashFile = File(logDir + fileName + extension)
        try {
            // Append mode keeps earlier crash reports in the same file; each report ends with two
            // blank lines.
            val pw = PrintWriter(BufferedWriter(FileWriter(crashFile, true)))
            val pm = mContext.packageManager
            val pi = pm.getPackageInfo(mContext.packageName, PackageManager.GET_ACTIVITIES)
            pw.println("发生异常时间：$time")
            pw.println("应用版本：${pi?.versionName}")
            pw.println("应用版本号：${pi?.versionCode}")
            pw.println("android版本号：" + Build.VERSION.RELEASE)
            pw.println("android版本号API：" + Build.VERSION.SDK_INT)
            pw.println("手机制造商:" + Build.MANUFACTURER)
            pw.println("手机型号：" + Build.MODEL)
            e.printStackTrace(pw)
            pw.println()
            pw.println()
            pw.close()
        } catch (ex: Exception) {
        }

    }

    private fun showToast() {
        Looper.prepare()
        Toast.makeText(mContext, "很抱歉,程序出现异常即将退出。", Toast.LENGTH_LONG).show()
        Looper.loop()
    }

    private fun wrapError(ex: Throwable) {
        val error=Error(ex.message)
    }

    companion object {
        private val instance = CrashHandler()

        @JvmStatic
        fun getInstance(): CrashHandler {
            return instance
        }
    }
}
