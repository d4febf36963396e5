/*
 * Immutable value holding an integer loc and its text, compared field by field.
 */
package app.book

data class Bookmark( val loc:Int, val txt:String )
