/*
 * Lists a directory's entries for a simple file picker. Names starting with a dot are skipped, and
 * directories get a trailing slash and sort ahead of files. All names are otherwise ordered
 * case-insensitively, and a '..' entry is prepended for any path other than the root.
 */
package com.evnetor.memodict

import java.io.File
import java.util.ArrayList
import java.util.Collections

class FileBrowser {
    companion object {
        val separator = "/"
        val separatorChar = separator[0]
        val parentDirName = ".."
        private val rootDir = "/"

        private fun compareIgnoreCase(ob1: Any?, ob2: Any?): Int {
            val s1 = ob1 as String
            val s2 = ob2 as String
            return s1.lowercase().compareTo(s2.lowercase())
        }

        /**
         * Returns null only when an exception is thrown. A path that cannot be listed (listFiles
         * gives null) yields just '..', or an empty list for '/'.
         */
        fun listDirectory(dirName: String): List<String?>? {
            try {
                val innerList = ArrayList<String?>()
                val files = File(dirName).listFiles()
                if (files != null) {
                    val list_size = files.size
                    // directories get a leading space so they sort before files; it is stripped afterwards
                    for (k in 0 until list_size) {
                        if (files[k].name[0] == '.') continue
                        if (files[k].isDirectory) innerList.add(" " + files[k].name + "/")
                        else innerList.add(files[k].name)
                    }
                    // The sort is stable, so names that differ only in case, such as 'Apple' and
                    // 'apple', keep their listing order.
                    Collections.sort(innerList, { ob1, ob2 -> compareIgnoreCase(ob1, ob2) })
                    val dir_list_size = innerList.size
                    for (k in 0 until dir_list_size) {
                        if (innerList[k]!![0] == ' ') {
                            val s = innerList[k]!!.substring(1)
                            innerList[k] = s
                        }
                    }
                }
                // Only the exact string '/' counts as the root; any other spelling of it still
                // gets a parent entry.
                if (dirName.compareTo("/") != 0) innerList.add(0, parentDirName)
                return innerList
            } catch (e: Exception) {
                return null
            }
        }
    }
}
