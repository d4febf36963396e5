/*
 * Mutable holder of text, position, item vector and count; both constructors zero position and
 * count.
 */
package app.book

import java.util.Vector

class PageState() {
    var text:String = ""; var position = 0; var items = Vector<Any>(); var count = 0
    constructor(s:String) : this() { text = s; position = 0; count = 0; items = Vector<Any>() }
}
