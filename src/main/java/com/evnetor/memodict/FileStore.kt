/*
 * Groups file helpers with a small stream holder. The companion object lists directories, creates
 * folders, tests for files and validates the app folder, which also fills in
 * MemoDict.voiceLibPath. Each instance holds at most one input and one output stream plus the File
 * they came from. An open method must succeed before any read method runs, because the readers
 * dereference input with !!. closeStreams ends a session by clearing all three fields; the open
 * methods replace the fields without closing what was there, so close before reopening.
 */
package com.evnetor.memodict

import app.book.TextUtils2
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.Vector

/**
 * Reads from or writes to a single file or raw resource through plain streams.
 */
class FileStore {
    companion object FileUtils {
        /**
         * Returns visible names sorted case-insensitively, with directories first and marked by a
         * trailing slash. For example, entries ".hidden", "b.txt" and directory "A" become " A/"
         * and "b.txt", then sort and strip to "..", "A/", "b.txt" for a non-root path. Any
         * exception yields null rather than a partial list.
         */
        fun listDirectory(dirName: String): Vector<String?>? {
            val entries = Vector<String?>()
            try {
                val file = File(dirName)
                val files = file.listFiles()

                if (files != null) {
                    for (f in files) {
                        var file_name = f.getName()
                        // Names starting with a dot are treated as hidden and skipped.
                        if (file_name[0] != '.') {
                            // a leading space makes directories sort before files
                            if (f.isDirectory()) file_name = " " + file_name + "/"
                            entries.addElement(file_name)
                        }
                    }

                    // Both sides are lowercased, so "Zebra" sorts after "apple"; the space prefix
                    // sorts below letters and digits, which keeps directories ahead.
                    Collections.sort(entries) { s1, s2 ->
                        (s1 as String).lowercase(Locale.getDefault())
                            .compareTo((s2 as String).lowercase(Locale.getDefault()))
                    }

                    // strip the leading space from directory entries
                    val size: Int = entries.size
                    for (i in 0..<size) {
                        val entry = entries.elementAt(i) as String
                        if (entry[0] == ' ') {
                            entries.setElementAt(entry.substring(1), i)
                        }
                    }
                }

                // add a parent directory entry unless at root
                if (dirName.compareTo("/") != 0) {
                    entries.add(0, "..")
                }
            } catch (e: Exception) {
                return null
            }
            return entries
        }

        /**
         * Returns null when the directory was created or already exists, otherwise an error
         * message; thrown exceptions are returned as their text instead of propagating.
         */
        @JvmStatic
        fun makeDirectory(path: String?): String? {
            try {
                val file = File(path)
                if (!file.mkdir() && !file.isDirectory) return "创建目录" + path + "错误!"
                return null
            } catch (se: SecurityException) {
                return se.toString()
            } catch (e: Exception) {
                return e.toString()
            }
        }

        /**
         * Any exception while checking, for example from a null name, is reported as false.
         */
        @JvmStatic
        fun fileExists(fileName: String?): Boolean {
            try {
                val file = File(fileName)
                if (file.exists()) return true
            } catch (e: Exception) {
            }
            return false
        }

        /**
         * Returns an error message only when the folder is missing or cannot be accessed. fileDir
         * is joined directly with "voice/", so it must end with a separator: "/sdcard/MemoDict/"
         * gives "/sdcard/MemoDict/voice/dat0".
         */
        @JvmStatic
        fun checkDirectory(fileDir: String): String? {
            // reset voice library path
            MemoDict.voiceLibPath = null

            try {
                val file = File(fileDir)
                if (!file.exists()) {
                    return "未找到MemoDict文件夹，请在存储卡上建立名称为MemoDict的文件夹，" +
                            "然后在设置->菜单->文件管理中设置MemoDict文件夹。"
                }
            } catch (s: SecurityException) {
                return "无法访问文件,请检查是否设置好MemoDict程序的文件访问权限。\n" +
                        "错误:" + s
            } catch (e: Exception) {
                return "文件夹访问错误，请在设置->文件管理中设置好MemoDict文件夹。\n" +
                        "错误:" + e
            }

            // A voice subdirectory is preferred over a single voice.dat file, which is only tried
            // if it is absent.
            if (MemoDict.voiceLibPath == null) {
                // look for voice dat files in voice subdirectory
                try {
                    val file = File(fileDir + "voice/")
                    if (file.exists()) {
                        MemoDict.voiceLibPath = fileDir + "voice/dat0"
                    }
                } catch (e: Exception) {
                }
            }
            if (MemoDict.voiceLibPath == null) {
                // look for concatenated file voice.dat
                try {
                    val file = File(fileDir + "voice.dat")
                    if (file.exists()) {
                        MemoDict.voiceLibPath = fileDir + "voice.dat"
                    }
                } catch (e: Exception) {
                }
            }
            // A missing voice library is not an error; voiceLibPath simply stays null.
            return null
        }
    }
    /**
     * Public JVM fields so callers can use the streams directly.
     */
    @JvmField
    var input: java.io.InputStream? = null
    @JvmField
    var output: java.io.OutputStream? = null
    /**
     * Backs fileLength; openResource does not set it.
     */
    private var currentFile: java.io.File? = null

    /**
     * Any 'w' in openMode selects writing, so "rw" writes and "r" reads. Returns null on success,
     * or a message with the file name and exception, after clearing all stream fields.
     */
    @Throws(IOException::class)
    fun openFile(fileName: String, openMode: String): String? {
        // check openMode
        val writeMode = (openMode.indexOf('w') >= 0)
        var error: String? = null
        try {
            if (writeMode) {
                val file = java.io.File(fileName)
                currentFile = file
                file.canRead()
                file.canWrite()
                file.createNewFile()
                file.canRead()
                file.canWrite()
                // FileOutputStream truncates an existing file, so prior contents are lost.
                output = java.io.FileOutputStream(file)
            } else {
                val file = java.io.File(fileName)
                currentFile = file
                input = java.io.FileInputStream(file)
            }
        } catch (e: Exception) {
            error = """
                打开文件${fileName}错误!
                ${e.toString()}
                """.trimIndent()
            currentFile = null
            input = null
            output = null
        }
        return error
    }

    @Throws(IOException::class)
    fun openResource(fileName: String): String? {
        var error: String? = null
        try {
            input = MemoDict.activity.resources.openRawResource(
                MemoDict.activity.resources.getIdentifier(MemoDict.activity.packageName + ":" + fileName.substring(1), null, null))
        } catch (e: Exception) {
            error = """
                打开文件${fileName}错误!
                ${e.toString()}
                """.trimIndent()
            currentFile = null
            input = null
            output = null
        }
        return error
    }

    @Throws(IOException::class)
    fun openForRead(fileName: String): String? {
        try {
            val file = java.io.File(fileName)
            currentFile = file
            input = java.io.FileInputStream(file)
        } catch (e: Exception) {
            currentFile = null
            input = null
            return """
                打开文件${fileName}错误!
                ${e.toString()}
                """.trimIndent()
        }
        return null
    }

    @Throws(IOException::class)
    fun read(): Int {
        return input!!.read()
    }

    @Throws(IOException::class)
    fun readBytes(b: ByteArray?, off: Int, len: Int): Int {
        return input!!.read(b, off, len)
    }

    @Throws(IOException::class)
    fun readByte(): Byte {
        // End of stream (-1) becomes byte -1, the same as a 0xFF byte.
        return input!!.read().toByte()
    }

    @Throws(IOException::class)
    fun readIntLE(): Int {
        val b1 = TextUtils2.toUnsignedByte(input!!.read().toByte())
        val b2 = TextUtils2.toUnsignedByte(input!!.read().toByte())
        val b3 = TextUtils2.toUnsignedByte(input!!.read().toByte())
        val b4 = TextUtils2.toUnsignedByte(input!!.read().toByte())
        return (b4 shl 24) or (b3 shl 16) or (b2 shl 8) or b1
    }

    fun fileLength(): Long {
        return currentFile!!.length()
    }

    @Throws(IOException::class)
    fun skipBytes(len: Long): Long {
        return input!!.skip(len)
    }

    /**
     * Close errors are ignored; output is flushed and closed by use. Nulling every field lets the
     * instance open another file.
     */
    fun closeStreams() {
        if (input != null) {
            try {
                input!!.close()
            } catch (e: Exception) {
            }
            input = null
        }
        if (output != null) {
            try {
                output!!.use { it.flush() }
            } catch (e: Exception) {
            }
            output = null
        }
        currentFile = null
    }
}
