/*
 * Groups a mutable file list with totals, id and name; status and progress stay reassignable.
 */
package app.book

data class DownloadTask( val files:MutableList<DownloadFile>, val totalSize:Int, val pageId:Int, val itemName:String, var status:Int, var progress:String )
