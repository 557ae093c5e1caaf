package com.obvovo.reading

/**
 * Field escaping of the library's line format: `\` starts an escape, `|` separates fields and a
 * record stays on one line. `\\` is a backslash, `\p` a bar, `\n` and `\r` line breaks.
 */
object ReadingCodec {

    fun enc(s: String): String {
        val out = StringBuilder(s.length + 8)
        for (c in s) {
            when (c) {
                '\\' -> out.append("\\\\")
                '|' -> out.append("\\p")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    /** Splits on unescaped bars and returns the fields unescaped; an unknown escape keeps its char. */
    fun splitFields(line: String): List<String> {
        val fields = ArrayList<String>()
        val cur = StringBuilder()
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                c == '\\' && i + 1 < line.length -> {
                    i++
                    cur.append(
                        when (val e = line[i]) {
                            'p' -> '|'
                            'n' -> '\n'
                            'r' -> '\r'
                            else -> e
                        }
                    )
                }
                c == '|' -> {
                    fields.add(cur.toString())
                    cur.setLength(0)
                }
                else -> cur.append(c)
            }
            i++
        }
        fields.add(cur.toString())
        return fields
    }
}
