/*
 * Immutable record of a URL path, a local file path and an integer size.
 */
package app.book

data class DownloadFile( val urlPath: String, val filePath: String, val fileSize: Int )
