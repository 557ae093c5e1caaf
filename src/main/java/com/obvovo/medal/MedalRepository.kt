/*
 * Keeps every medal state as one JSON object string under a single key in private preferences.
 * load parses the whole map. save serializes and replaces the whole map. unlock is a
 * read-modify-write over both that never turns an unlocked entry back to locked.
 */
package com.obvovo.medal

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 已解锁勋章的持久化记录（口径 B：达成后永不退选）。
 * 独立 prefs（mytime_medals_v1），与 medal catalog 解耦。
 */
object MedalRepository {
    private const val PREFS = "mytime_medals_v1"
    private const val KEY = "states"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(context: Context): Map<String, MedalState> {
        // With nothing stored, load returns an empty map, so every medal reads as locked.
        val raw = prefs(context).getString(KEY, null) ?: return emptyMap()
        return try {
            val obj = JSONObject(raw)
            buildMap {
                for (key in obj.keys()) {
                    val item = obj.getJSONObject(key)
                    put(
                        key,
                        MedalState(
                            unlocked = item.optBoolean("unlocked", false),
                            unlockedAt = if (item.has("unlockedAt")) item.getLong("unlockedAt") else null,
                        ),
                    )
                }
            }
        } catch (_: Throwable) {
            // Any malformed content yields an empty map rather than a partial one.
            emptyMap()
        }
    }

    fun save(context: Context, states: Map<String, MedalState>) {
        val obj = JSONObject()
        for ((key, state) in states) {
            obj.put(
                key,
                JSONObject().apply {
                    put("unlocked", state.unlocked)
                    state.unlockedAt?.let { put("unlockedAt", it) }
                },
            )
        }
        // apply updates the in-memory prefs at once and writes to disk in the background.
        prefs(context).edit().putString(KEY, obj.toString()).apply()
    }

    /** 标记某枚达成。已达成则原样返回；已有 unlockedAt 则保留（不覆盖首次时间）。 */
    fun unlock(context: Context, id: String, atMillis: Long): MedalState {
        val current = load(context)[id]
        if (current?.unlocked == true) return current
        val updated = load(context).toMutableMap()
        // An entry that is stored but locked keeps its earlier unlockedAt; only a missing time
        // takes atMillis.
        updated[id] = MedalState(unlocked = true, unlockedAt = updated[id]?.unlockedAt ?: atMillis)
        save(context, updated)
        return updated[id]!!
    }

    fun isUnlocked(context: Context, id: String): Boolean =
        load(context)[id]?.unlocked == true
}
