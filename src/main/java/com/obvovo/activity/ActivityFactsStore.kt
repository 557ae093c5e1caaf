/*
 * Persists activity facts as one JSON string in private shared preferences and turns them into
 * completed sessions. Each record reads the full list, appends the new fact and writes the whole
 * list back through apply.
 */
package com.obvovo.activity

import android.content.Context
import android.content.SharedPreferences

/** Stores timed activity facts and exposes them as ActivitySession entries. */
object ActivityFactsStore {
    private const val PREFS = "mytime_activity_facts_v1"
    private const val KEY = "facts"
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun record(context: Context, fact: ActivityFact) = save(context, all(context).toMutableList().apply { add(fact) })
    fun all(context: Context): List<ActivityFact> = ActivityFactCodec.decode(prefs(context).getString(KEY, null))
    private fun save(context: Context, list: List<ActivityFact>) = prefs(context).edit().putString(KEY, ActivityFactCodec.encode(list)).apply()
    /**
     * The start is completedAt minus the duration in milliseconds: 60 seconds ending at 120000
     * starts at 60000.
     */
    fun toSessions(facts: List<ActivityFact>): List<ActivitySession> = facts.map { ActivitySession("fact:${it.completedAt}:${it.type.name}", it.type, it.title, it.seconds, it.seconds, it.completedAt - it.seconds * 1000L, it.completedAt, ActivityStatus.COMPLETED, ActivityEvidence.TIMED_COMMITMENT) }
    fun toSessions(context: Context): List<ActivitySession> = toSessions(all(context))
}
