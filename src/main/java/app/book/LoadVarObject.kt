/*
 * Wraps a byte array with a reassignable offset and tag plus a fromFile flag.
 */
package app.book

data class LoadVarObject( val a:ByteArray, var offset:Int, val fromFile: Boolean, var tag:Int )
