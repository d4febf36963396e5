/*
 * Stateless helpers for text: unsigned byte conversion and little-endian reads from byte arrays,
 * time strings parsed into milliseconds or microseconds and formatted back, path and tag
 * extraction, and CJK detection and token splitting. Nothing is stored between calls, so they can
 * be used in any order; the two dash helpers delegate to parseTimeToMs, and splitTokens relies on
 * isCjkChar.
 */
package app.book

object TextUtils2 {
    @JvmStatic fun toUnsignedByte(b:Byte): Int { val i = b.toInt(); return if( i<0 ) i + 0x100 else i }
    /**
     * Maps -128..-1 onto 128..255 as for a sign-extended byte; values below -256 stay negative.
     */
    @JvmStatic fun toUnsignedInt(i:Int): Int { return if( i<0 ) i + 0x100 else i }
    /**
     * Subtracts 0x80 from the unsigned high byte, adds 32, shifts left 8 and adds the unsigned low
     * byte, then folds two ranges: hi 0x87, lo 0x00 gives 9984, mapped to 0; hi 0x94, lo 0x05
     * gives 13317, mapped to 59141. Other results pass through unchanged.
     */
    @JvmStatic fun charIndex(hi:Int, lo:Int): Int {
        var cc = if( hi>=0 ) hi else hi + 0x100
        cc -= 0x80; cc = ( cc + 32 ) shl 8; cc += ( if( lo>=0 ) lo else lo + 0x100 )
        if( cc>=9984 && cc<12288 ) cc -= 9984 else if( cc>=13312 && cc<19968 ) cc = ( cc - 13312 ) + 59136
        return cc
    }

    /** 分隔英文 **/
    @JvmStatic fun splitTokens(str:String): Array<String> {
        // Keeps only CJK ideographs and digits found outside any bracket pair and discards the
        // rest, starting a new token wherever other characters except '…' break a run: "你好, 世界(注)"
        // gives ["你好", "世界"].
        val len = str.length; var temp = ""; var bracket = ""; var status = 0; var i=0; var ch:Char; var ci:Int
        while( i<len ) {
            ch = str[i]
            ci = "([<（【".indexOf(ch); if( ci>=0 ){ bracket += ch }
            else {
                ci = ")]>）】".indexOf(ch)
                // bracket works as a stack of openers; a closer pops only when its partner is on
                // top, otherwise an error is printed and the stack stays unchanged.
                if( ci >= 0 ){
                    ch = "([<（【"[ci]
                    if( bracket.isEmpty() ) print("Error: 未配对的括号 " + ch + " " + str)
                    else {
                        if( bracket.endsWith("" + ch) ) bracket = bracket.substring(0, bracket.length - 1)
                        else print("Error: 未配对的括号 " + ch + " " + str)
                    }
                }
                else {
                    if( bracket.isEmpty() ) {
                        if( isCjkChar(ch) || ch.isDigit() ) { // 中文 或 数字
                            // status 0 means nothing kept yet, 2 inside a kept run, and 1 after a
                            // run was broken, so the next kept character is preceded by a space.
                            if( status == 1 ) temp += " " + ch else {
                                if( status == 2 ) temp += ch else temp += ch
                            }
                            status = 2
                        } else {
                            if( status == 2 ) {
                                if( ch != '…' ) status = 1
                            }
                        }
                    }
                }
            }
            i++
        }
        // Empty or fully filtered input yields a one-element array holding an empty string.
        return temp.split(" ").toTypedArray()
    }

    /** 解析时间 **/
    @JvmStatic fun parseTimeMs(s:String): Int {
        // Reads the start of a "start-end" range: "1:02.5-1:05" gives 62500. A dash at index 0 is
        // not a separator, so the whole string is parsed.
        val i0 = s.indexOf('-'); val x = if( i0 > 0 ) s.substring(0, i0) else s
        return if( x==null ) 0 else if(x.isEmpty()) 0 else parseTimeToMs(x)
    }
    @JvmStatic fun parseTimeAfterDash(s:String): Int {
        // The same example gives 65000 from "1:05"; no dash, or nothing after it, gives 0.
        val i0 = s.indexOf('-')
        return if( i0 >= 0 ) {
            val x = s.substring(i0 + 1, s.length)
            if( x==null ) 0 else if(x.isEmpty()) 0 else parseTimeToMs(x)
        }
        else 0
    }
    // /a/b/c返回 c
    @JvmStatic fun lastPathSegment(s:String ): String {
        // Drops one trailing slash before searching: "/a/b/c/" gives "c". Input with no slash
        // comes back whole, and length 0 or 1 is returned as is.
        var len = s.length
        if( len <= 1 ) return s
        if( s[len - 1] == '/' ) len--
        val i = s.lastIndexOf('/', len - 1 )
        return s.substring(i + 1, len)
    }
    // extractTagValue( "<b>TEXT</b>", "<b>" ) 返回TEXT
    @JvmStatic fun extractTagValue(s:String, t:String ): String? {
        // The search prefix is t minus its last character. If the prefix ends in '=', the value
        // runs to the next '>': t "x=>" on "<a x=5>" gives "5". Otherwise it starts one past the
        // prefix and ends at the closing tag built from t. Missing prefix gives null, missing
        // terminator "".
        val tag_begin = t.substring(0, t.length - 1)
        val var_begin_off = s.indexOf(tag_begin)
        if( var_begin_off < 0 ) return null
        var var_i_off:Int; var endTag = ">"
        if( tag_begin.endsWith("=") ) var_i_off = var_begin_off + tag_begin.length
        else { endTag = "</"+t.substring(1, t.length); var_i_off = var_begin_off + tag_begin.length + 1 }
        val var_end_off = s.indexOf(endTag, var_begin_off + tag_begin.length )
        return if( var_end_off < 0 ) "" else s.substring(var_i_off, var_end_off)
    }

    /*--- 中文字符 ---*/
    @JvmStatic fun isCjkChar(c:Char): Boolean {
        val i = c.toInt(); return if( i>=0x4E00 && i<=0x9FFF ) true else false
    }
    fun containsCjk(s: String): Boolean {
        // Unlike isCjkChar there is no upper bound: any char at or above U+4E00, such as a
        // fullwidth comma U+FF0C, counts.
        for( i in s.indices ) { if( s[i] >= '\u4e00' ) return true }
        return false
    }

    /*--- Read ---*/
    @JvmStatic fun readIntLE( ary:ByteArray, i:Int): Int {
        // Assembles four bytes low first: 01 02 00 00 gives 513; a top byte of 0x80 or more yields
        // a negative Int.
        return (toUnsignedByte(ary[i])) or
                (toUnsignedByte(ary[i + 1]) shl 8) or
                (toUnsignedByte(ary[i + 2]) shl 16) or
                (toUnsignedByte(ary[i + 3]) shl 24)
    }
    /**
     * Always 0..65535, since both bytes are made unsigned first.
     */
    @JvmStatic fun readShortLE( ary:ByteArray, i:Int): Int {
        return (toUnsignedByte(ary[i]))or(toUnsignedByte(ary[i+1]) shl 8)
    }
    @JvmStatic fun readUtf16String( ary:ByteArray, i:Int): String {
        // The two-byte prefix counts bytes, not chars: prefix 4 then 41 00 42 00 gives "AB"; an
        // odd count leaves the final byte unread.
        val len = readShortLE(ary, i); if( len==0 ) return ""
        val cc = CharArray(len shr 1); var off = 0; var j=0
        while (j<len-1) { cc[off++]=(toUnsignedByte(ary[i+2+j]) + (toUnsignedByte(ary[i+2+j+1]) shl 8) ).toChar(); j+=2 }
        return String( cc, 0, off )
    }
    /**
     * Parses [[h:]m:]s[.fraction] to milliseconds, then multiplies by 1000 to return microseconds.
     * One or two fraction digits are scaled (.5 to 500, .25 to 250); longer fractions count as
     * milliseconds as is. A field that fails to parse adds 0: "1:02:03.5" gives 3723500 ms,
     * returned as 3723500000.
     */
    @JvmStatic fun parseTimeMicros(s:String): Long {
        if( s == "" ) return 0
        var end = s.lastIndexOf('.')
        var micros = 0L
        if( end >= 0 ){
            val _ms = s.substring( end + 1, s.length )
            micros = try {
                when( _ms.length ) { 1 -> _ms.toInt() * 100; 2-> _ms.toInt() * 10;else-> _ms.toInt() }.toLong()
            }
            catch( e:Exception ) { 0L }
        }
        else end = s.length
        // 00:..:mmm
        if( end != 0 ) {
            // Walks left through colons; once lastIndexOf finds none, start is -1, the substring
            // begins at 0 and the walk stops.
            var start = s.lastIndexOf(':', end - 1)
            var time = s.substring(start + 1, end)
            micros += try { (time.toInt() * 1000).toLong() } catch( e:Exception ) { 0L }
            end = start
            if( end > 0 ) { // 00:mm:..
                start = s.lastIndexOf(':', end - 1)
                time = s.substring(start + 1, end)
                micros += try { time.toInt() * 60000L } catch( e:Exception ) { 0L }
                end = start
                if( end > 0 ){ // hh:..
                    time = s.substring(0, end)
                    micros += try { time.toInt() * 3600000L } catch( e:Exception ){ 0L }
                }
            }
        }
        return micros * 1000L
    }
    /**
     * Same parsing as parseTimeMicros but returns Int milliseconds: "2:30" gives 30000 + 120000 =
     * 150000. Minute and hour products are formed in Long and then cut to Int.
     */
    @JvmStatic fun parseTimeToMs(s:String): Int {
        if( s == "" ) return 0
        var end = s.lastIndexOf('.')
        var micros = 0
        if( end >= 0 ){
            val _ms = s.substring( end + 1, s.length )
            micros = try { when( _ms.length ) { 1 -> _ms.toInt() * 100; 2-> _ms.toInt() * 10;else-> _ms.toInt() } } catch( e:Exception ) { 0 }
        }
        else end = s.length
        // 00:..:mmm
        if( end != 0 ) {
            var start = s.lastIndexOf(':', end - 1)
            var time = s.substring(start + 1, end)
            micros += try { time.toInt() * 1000 } catch( e:Exception ) { 0 }
            end = start
            if( end > 0 ) { // 00:mm:..
                start = s.lastIndexOf(':', end - 1)
                time = s.substring(start + 1, end)
                micros += try { (time.toInt() * 60000L).toInt() } catch( e:Exception ) { 0 }
                end = start
                if( end > 0 ){ // hh:..
                    time = s.substring(0, end)
                    micros += try { (time.toInt() * 3600000L).toInt() } catch( e:Exception ){ 0 }
                }
            }
        }
        return micros
    }

    /*--- 格式化时间 ---*/
    @JvmStatic fun formatTime(time_ms:Int): String {
        // Drops leftover milliseconds and builds h:mm:ss when there are hours, else m:ss: 3725000
        // gives "1:02:05", 65000 gives "1:05", 0 gives "0:00".
        var time_s = time_ms / 1000
        var time_1 = time_s % 60
        var time_2 = ( time_s / 60 ) % 60
        var time_3 = time_s / 3600
        var time = ""
        if( time_3 > 0 ) time = "" + time_3 + ":"
        if( time_2 >= 10 ) time += "" + time_2 +":"
        else if( time_2 > 0 ) {
            time = if( time.length>0 ) "" + time + 0 + time_2 +":"
            else {
                time_2.toString() +":"
            }
        } else {
            time = if( time.length>0 ) time + "00:"
            else "0:"
        }
        if( time_1 >= 10 ) return "" + time + time_1
        else if( time_1 > 0 ) return "" + time + "0" + time_1
        return "" + time + "00"
    }
}
