/*
 * Immutable value pairing an integer time with an integer id, compared field by field.
 */
package app.book

data class AudioTimeObject( val time:Int, val id:Int )
