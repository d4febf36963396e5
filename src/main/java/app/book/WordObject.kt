/*
 * Holds one dictionary entry, and parseDefinition splits an entry's text into its explanation and
 * its tip.
 */
package app.book

/**
 * One dictionary entry: its id in the dictionary, the word, and what the entry says of it.
 */
class WordObject {
    @JvmField
    var index: Int = -1
    @JvmField
    var word: String = ""
    @JvmField
    var definition: String = ""
    @JvmField
    var expl: String = ""
    @JvmField
    var phonetic: String = ""
    @JvmField
    var tip: String = ""

    fun setPhonetic(s: String) {
        phonetic = s
    }

    fun setTip(s: String) {
        tip = s
    }

    /**
     * "解释:explanation|tip": the explanation runs to the first '|', the tip follows it.
     */
    fun parseDefinition(s: String) {
        // Drops the three-character prefix before the explanation, so the string must hold at
        // least three characters.
        val body = s.substring(3)
        val bar = body.indexOf('|')
        // Without a '|', all of the body is the explanation and the tip is left empty.
        expl = if (bar < 0) body else body.substring(0, bar)
        tip = if (bar < 0) "" else body.substring(bar + 1)
    }
}
