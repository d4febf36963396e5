/*
 * Pairs a menu type code with a directory path for file import browsing. The companion maps type
 * codes to a title and a filename regex filter, and maps filter regexes to icon glyphs.
 * listDirectory treats "/" as a virtual root built from AppUtil.storageVolumes, so
 * AppUtil.initStorage must have run first; other paths go to FileBrowser.
 */
package com.evnetor.memodict

class ImportMenu(
        private val menuType: Int,
        private val dirPath: String) {

    fun getDirPath(): String {
        return this.dirPath
    }

    companion object {
        /**
         * Filters are regexes anchored at the end of the name. Type 3 is also anchored at the
         * start, so it matches only names beginning with "record" and ending in ".dat".
         */
        val fileMenus = hashMapOf<Int, HashMap<String, String>> (
            2 to hashMapOf( "title" to "添加词典", "filter" to "\\.(dat|dict)$"),
            6 to hashMapOf( "title" to "添加词库", "filter" to "\\.(txt|jyb)$"),
            7 to hashMapOf( "title" to "添加课件", "filter" to "\\.(jyb|lrc|srt|txt|mbk|mp3|amr|wav|aac)$"),
            4 to hashMapOf( "title" to "导入单词本", "filter" to "\\.txt$"),
            3 to hashMapOf( "title" to "恢复数据", "filter" to "^record.+\\.dat$")
            // 5: none
        )

        // icon glyph for each file filter
        val filterIcons = mapOf<String,String>(
                "\\.(jyb|lrc|srt)$"     to  "\uf048",
                "\\.(txt)$"             to  "\uf049",
                "\\.(mp3|amr|wav|aac)$" to  "\uf04a"
        )

        fun listDirectory(dirPath: String): MutableList<String> {
            var lst = mutableListOf<String>()
            if ("/" == dirPath) {
                // Example: volumes "/storage/emulated/0" and "/storage/ABCD" give
                // ["/storage/emulated/0/", "/storage/ABCD/"], each with a trailing slash appended.
                for (i in 0..(AppUtil.storageVolumes.size - 1)) {
                    val volume = AppUtil.storageVolumes.elementAt(i) as Map<String,Any?>
                    lst.add("${volume["path"] as String}/")
                }
            } else {
                // Null entries are dropped, and !! throws if FileBrowser returns null.
                lst = FileBrowser.listDirectory(dirPath)!!.filterNotNull().toMutableList()
            }
            return lst
        }
    }
}
