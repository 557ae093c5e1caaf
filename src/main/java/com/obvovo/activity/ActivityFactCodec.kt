/*
 * Converts activity facts to and from a JSON array string. Encoding goes from fact to Row to
 * JSONObject. Decoding goes from JSONObject to Row to fact. Row holds nullable strings so that
 * malformed entries can be repaired or dropped. Invalid JSON yields an empty list, and unusable
 * rows are skipped.
 */
package com.obvovo.activity

import org.json.JSONArray
import org.json.JSONObject

object ActivityFactCodec {
    data class Row(
        val type: String?,
        val title: String?,
        val seconds: Long,
        val completedAt: Long,
        val actorType: String?,
        val actorProfileId: String?
    )

    fun encode(facts: List<ActivityFact>): String {
        val arr = JSONArray()
        facts.forEach { fact ->
            val row = encodeRow(fact)
            arr.put(JSONObject().apply {
                put("type", row.type)
                put("title", row.title)
                put("seconds", row.seconds)
                put("completedAt", row.completedAt)
                put("actorType", row.actorType)
                // The key is left out for adults, so decode sees it as absent.
                row.actorProfileId?.let { put("actorProfileId", it) }
            })
        }
        return arr.toString()
    }

    fun decode(raw: String?): List<ActivityFact> {
        if (raw.isNullOrBlank()) return emptyList()
        // Invalid JSON makes the whole result empty, not just one entry.
        return runCatching {
            val arr = JSONArray(raw)
            decodeRows((0 until arr.length()).map { i -> arr.optJSONObject(i).toRow() })
        }.getOrDefault(emptyList())
    }

    private fun JSONObject?.toRow(): Row {
        // A non-object array element becomes a row with a null type, which decodeRow then drops.
        if (this == null) return Row(null, null, 0L, 0L, null, null)
        return Row(
            type = optString("type").takeIf(String::isNotBlank),
            title = optString("title").takeIf(String::isNotBlank),
            seconds = optLong("seconds", 0L),
            completedAt = optLong("completedAt", 0L),
            actorType = optString("actorType").takeIf(String::isNotBlank),
            actorProfileId = optString("actorProfileId").takeIf(String::isNotBlank)
        )
    }

    fun encodeRow(fact: ActivityFact): Row = Row(
        type = fact.type.name,
        title = fact.title,
        seconds = fact.seconds,
        completedAt = fact.completedAt,
        actorType = fact.actorType.name,
        actorProfileId = fact.actorProfileId
    )

    fun decodeRow(row: Row): ActivityFact? {
        // An unknown or missing type drops the row.
        val type = ActivityType.values().firstOrNull { it.name == row.type } ?: return null
        // A missing or unrecognised actorType falls back to ADULT.
        val parsedActor = runCatching { ActivityActorType.valueOf(row.actorType ?: ActivityActorType.ADULT.name) }.getOrDefault(ActivityActorType.ADULT)
        val profile = row.actorProfileId?.takeIf(String::isNotBlank)
        // For example, a STUDENT row with a blank profile decodes as ADULT, and an ADULT row's
        // profile id is discarded, so ActivityFact's init check holds.
        val actor = if (parsedActor == ActivityActorType.STUDENT && profile == null) ActivityActorType.ADULT else parsedActor
        return ActivityFact(type, row.title ?: type.name, row.seconds, row.completedAt, actor, if (actor == ActivityActorType.STUDENT) profile else null)
    }

    fun decodeRows(rows: List<Row>): List<ActivityFact> = rows.mapNotNull(::decodeRow)
}
