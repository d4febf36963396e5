/*
 * Holds a named text linked to a file name, whose inline <tag=value> segments setTag writes and
 * rewrites.
 */
package app.book

import java.util.Vector

internal class TaggedText(@JvmField var name: String, @JvmField var fileName: String) {
    @JvmField
    var text: String = ""
    @JvmField
    var flags: Byte = 0
    @JvmField
    var extras: Vector<Any>? = null
    fun findTag(tag: String): String {
        val s1 = "<$tag="
        return TextUtils2.extractTagValue(text, s1 + ">") ?: ""
    }

    fun setText(text: String) {
        this.text = text
    }

    /**
     * Rewrites the first match, e.g. "<a=1>x" with tag a and value 2 gives "<a=2>x"; an absent tag
     * is appended.
     */
    fun setTag(tag: String, value: String) {
        val pt1 = "<$tag="
        var p0 = text.indexOf(pt1)
        val p1 = text.indexOf(">", p0 + pt1.length)
        if (p0 < 0) {
            text += pt1 + value + ">"
        } else {
            text = text.substring(0, p0 + pt1.length) + value + (if (p1 < 0) ">" else text.substring(p1, text.length))
        }
    }
}
