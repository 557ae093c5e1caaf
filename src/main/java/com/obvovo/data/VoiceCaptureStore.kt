/*
 * Keeps a newest-first list of voice text notes in SharedPreferences as one JSON array and mirrors
 * it in a state flow. Each add or delete builds a new list, writes it with apply and then replaces
 * the flow value. get returns the process-wide instance.
 */
package com.obvovo.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

class VoiceCaptureStore private constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("voice_capture_v1", Context.MODE_PRIVATE)
    /**
     * Loaded once at construction. Malformed JSON or any record missing a field yields an empty
     * list.
     */
    private val _records = MutableStateFlow(loadRecords())
    val records: StateFlow<List<VoiceRecord>> = _records

    fun add(text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        // The new record goes first, keeping the list newest-first. Ids come from the current
        // millisecond, and delete removes every record with a matching id.
        val next = listOf(
            VoiceRecord(
                id = "record-${System.currentTimeMillis()}",
                text = trimmed,
                createdAt = System.currentTimeMillis(),
            ),
        ) + _records.value
        persist(next)
    }

    fun delete(id: String) {
        persist(_records.value.filterNot { it.id == id })
    }

    private fun persist(records: List<VoiceRecord>) {
        // apply writes in the background, and the flow updates without waiting for the write.
        prefs.edit().putString(KEY_RECORDS, records.toJson()).apply()
        _records.value = records
    }

    private fun loadRecords(): List<VoiceRecord> {
        val raw = prefs.getString(KEY_RECORDS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                VoiceRecord(
                    id = item.getString("id"),
                    text = item.getString("text"),
                    createdAt = item.getLong("createdAt"),
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun List<VoiceRecord>.toJson(): String = JSONArray().apply {
        forEach { record ->
            put(
                JSONObject()
                    .put("id", record.id)
                    .put("text", record.text)
                    .put("createdAt", record.createdAt),
            )
        }
    }.toString()

    companion object {
        private const val KEY_RECORDS = "records"

        @Volatile
        private var instance: VoiceCaptureStore? = null

        fun get(context: Context): VoiceCaptureStore =
            instance ?: synchronized(this) {
                instance ?: VoiceCaptureStore(context).also { instance = it }
            }
    }
}
