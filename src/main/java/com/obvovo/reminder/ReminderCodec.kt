/*
 * Converts reminder lists to and from a JSON array string through an intermediate Row of plain
 * fields. Encoding maps each Reminder to a Row and then to a JSONObject, leaving out optional
 * fields that are null. Decoding reads each element into a Row, using defaults for missing keys.
 * decodeRow then validates and cleans each Row, dropping bad entries instead of failing the whole
 * list.
 */
package com.obvovo.reminder

import org.json.JSONArray
import org.json.JSONObject

/**
 * 提醒列表的 JSON 编解码。
 *
 * 行级模型 [Row] + [encodeRow]/[decodeRow] + [encode]/[decode]，显式读写 JSONObject（无反射）。
 *
 * [decode] 容错：null/空/解析异常返回空列表；缺 id/text 或 atMillis 非正的条目被跳过。
 */
object ReminderCodec {

    /**
     * 行级模型：纯原生类型、无反射、JSON 可往返。
     * [status] 存枚举 name；空/非法在 [decodeRow] 降级为 SCHEDULED。
     */
    data class Row(
        val id: String?,
        val text: String?,
        val atMillis: Long,
        val sound: Boolean,
        val vibrate: Boolean,
        val linkedActivity: String?,
        val status: String?,
        val createdAt: Long,
        val firedAt: Long?,
        val settledAt: Long?,
        val snoozeCount: Int,
    )

    /** [Row] → [Reminder]；缺 id/text 或 atMillis 非正 → null（该条跳过）。 */
    fun decodeRow(row: Row): Reminder? {
        /**
         * An id or text that is null, empty or only whitespace rejects the row. So does an
         * atMillis of zero or less, such as the 0 that decode supplies when the key is missing.
         */
        val id = row.id?.takeIf { it.isNotBlank() } ?: return null
        val text = row.text?.takeIf { it.isNotBlank() } ?: return null
        if (row.atMillis <= 0L) return null
        // 未知/缺失 status → SCHEDULED。
        val status = runCatching { ReminderStatus.valueOf(row.status ?: "SCHEDULED") }
            .getOrDefault(ReminderStatus.SCHEDULED)
        /**
         * A linked activity is kept only if ReminderPolicy lists it. Any other value becomes null,
         * and the row is still kept.
         */
        val linked = row.linkedActivity?.takeIf { it.isNotBlank() && it in ReminderPolicy.LINKED_ACTIVITIES }
        /**
         * Text is normalized before it is cut to TEXT_MAX, so the limit applies to the cleaned
         * text. A negative snoozeCount such as -2 becomes 0.
         */
        return Reminder(
            id = id,
            text = ReminderPolicy.normalizeText(text).take(ReminderPolicy.TEXT_MAX),
            atMillis = row.atMillis,
            sound = row.sound,
            vibrate = row.vibrate,
            linkedActivity = linked,
            status = status,
            createdAt = row.createdAt,
            firedAt = row.firedAt,
            settledAt = row.settledAt,
            snoozeCount = row.snoozeCount.coerceAtLeast(0),
        )
    }

    /** 列表解码，跳过 [decodeRow] 返回 null 的条目。 */
    fun decodeRows(rows: List<Row>): List<Reminder> =
        rows.mapNotNull { row -> decodeRow(row) }

    /** [Reminder] → [Row]（纯无损映射）。 */
    fun encodeRow(r: Reminder): Row = Row(
        id = r.id,
        text = r.text,
        atMillis = r.atMillis,
        sound = r.sound,
        vibrate = r.vibrate,
        linkedActivity = r.linkedActivity,
        status = r.status.name,
        createdAt = r.createdAt,
        firedAt = r.firedAt,
        settledAt = r.settledAt,
        snoozeCount = r.snoozeCount,
    )

    /** 编码整张列表为 JSON 数组字符串（纯 JSONObject，无反射）。 */
    fun encode(list: List<Reminder>): String {
        val arr = JSONArray()
        list.forEach { r ->
            val row = encodeRow(r)
            val o = JSONObject()
            o.put("id", row.id)
            o.put("text", row.text)
            o.put("atMillis", row.atMillis)
            o.put("sound", row.sound)
            o.put("vibrate", row.vibrate)
            o.put("status", row.status)
            o.put("createdAt", row.createdAt)
            o.put("snoozeCount", row.snoozeCount)
            // Null optional fields are left out instead of being written as JSON null, and decode
            // reads absent keys back as null.
            row.linkedActivity?.let { o.put("linkedActivity", it) }
            row.firedAt?.let { o.put("firedAt", it) }
            row.settledAt?.let { o.put("settledAt", it) }
            arr.put(o)
        }
        return arr.toString()
    }

    /** 解码 JSON 字符串回列表（null/空/脏数据返回空列表）。 */
    fun decode(raw: String?): List<Reminder> {
        if (raw.isNullOrBlank()) return emptyList()
        // One runCatching covers the whole array, so malformed JSON or a top level that is not an
        // array makes the entire result empty.
        return runCatching {
            val arr = JSONArray(raw)
            val rows = (0 until arr.length()).map { i ->
                val o = arr.optJSONObject(i)
                // A non-object element becomes a Row with null id and text, and decodeRow rejects
                // it, so only that element is skipped.
                if (o == null) Row(null, null, 0L, true, true, null, null, 0L, null, null, 0)
                else Row(
                    id = o.optString("id").takeIf { it.isNotBlank() },
                    text = o.optString("text").takeIf { it.isNotBlank() },
                    atMillis = o.optLong("atMillis", 0L),
                    sound = o.optBoolean("sound", true),
                    vibrate = o.optBoolean("vibrate", true),
                    linkedActivity = o.optString("linkedActivity").takeIf { it.isNotBlank() && it != "null" },
                    status = o.optString("status").takeIf { it.isNotBlank() && it != "null" },
                    createdAt = o.optLong("createdAt", 0L),
                    firedAt = o.optLong("firedAt", 0L).takeIf { it > 0L },
                    settledAt = o.optLong("settledAt", 0L).takeIf { it > 0L },
                    snoozeCount = o.optInt("snoozeCount", 0),
                )
            }
            decodeRows(rows)
        }.getOrDefault(emptyList())
    }
}
