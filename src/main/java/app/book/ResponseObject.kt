/*
 * Pairs a nullable response string with a nullable exception, using value-based equality.
 */
package app.book

data class ResponseObject( val response:String?, val exception:Exception? )
