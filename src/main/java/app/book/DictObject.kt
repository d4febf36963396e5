/*
 * Immutable pair of a name and a file name with value-based equality.
 */
package app.book

data class DictObject( val name:String, val fileName:String )
