/*
 * Keeps every reminder as one encoded string under a single key in a private preferences file.
 * Each read decodes the full list, and each write re-encodes and replaces it, so every change is a
 * read-modify-write over the whole list.
 */
package com.obvovo.reminder

import android.content.Context

/**
 * Durable store for time reminders, kept in a separate SharedPreferences file.
 */
object ReminderStore {
    private const val PREFS = "mytime_reminders_v1"
    private const val KEY = "reminders"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun all(context: Context): List<Reminder> =
        ReminderCodec.decode(prefs(context).getString(KEY, null))

    private fun save(context: Context, list: List<Reminder>) {
        prefs(context).edit().putString(KEY, ReminderCodec.encode(list)).apply()
    }

    fun find(context: Context, id: String): Reminder? =
        all(context).firstOrNull { it.id == id }

    /**
     * Appends without checking for an existing id; find and upsert then act on the first entry
     * with that id.
     */
    fun add(context: Context, reminder: Reminder): Reminder {
        save(context, all(context) + reminder)
        return reminder
    }

    fun upsert(context: Context, reminder: Reminder) {
        val list = all(context).toMutableList()
        val idx = list.indexOfFirst { it.id == reminder.id }
        if (idx >= 0) list[idx] = reminder else list.add(reminder)
        save(context, list)
    }

    fun replaceAll(context: Context, list: List<Reminder>) = save(context, list)

    /** Removes the reminder with the given id. */
    fun remove(context: Context, id: String) {
        save(context, all(context).filterNot { it.id == id })
    }

    /** Sets the reminder with [id] to [status], stamping timestamps as needed. */
    fun markStatus(
        context: Context,
        id: String,
        status: ReminderStatus,
        now: Long,
        mutate: (Reminder) -> Reminder = { it }
    ): Reminder? {
        val existing = find(context, id) ?: return null
        // firedAt is stamped only for FIRED, and settledAt only for statuses the policy treats as
        // terminal; mutate runs after stamping, so it can override either. An unknown id returns
        // null and saves nothing.
        val updated = mutate(existing.copy(
            status = status,
            firedAt = if (status == ReminderStatus.FIRED) now else existing.firedAt,
            settledAt = if (ReminderPolicy.isTerminal(status)) now else existing.settledAt
        ))
        upsert(context, updated)
        return updated
    }
}
