/*
 * One row of a built list: name, type code and mutable attributes.
 */
package app.book

class ListItem(
    val name: String,
    val type: Int,
) {
    var attributes: MutableMap<String, Any> = mutableMapOf()
}
