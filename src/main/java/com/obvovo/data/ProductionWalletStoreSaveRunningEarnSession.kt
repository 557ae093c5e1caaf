/*
 * Persists the running earn session as one JSON string, or deletes the stored entry when the
 * session is null.
 */
package com.obvovo.data

import androidx.datastore.preferences.core.MutablePreferences

import com.obvovo.earn.EarnSession

import org.json.JSONObject

internal fun saveRunningEarnSession(
    prefs: MutablePreferences,
    session: EarnSession?
) {
    if (session == null) {
        prefs.remove(MyTimePreferences.RUNNING_EARN_SESSION)
    } else {
        prefs[MyTimePreferences.RUNNING_EARN_SESSION] = JSONObject().apply {
            put("id", session.id)
            // Enums are stored by name, so renaming a constant changes what gets written.
            put("activityType", session.activityType.name)
            put("taskId", session.taskId)
            put("startedAt", session.startedAt)
            put("targetSeconds", session.targetSeconds)
            put("activeSeconds", session.activeSeconds)
            put("rewardSeconds", session.rewardSeconds)
            // A missing realtime start is written as 0 instead of being omitted.
            put("activeStartedElapsedRealtime", session.activeStartedElapsedRealtime ?: 0L)
            put("paused", session.paused)
            put("status", session.status.name)
            put("metadataVersion", session.metadataVersion)
            put("actorType", session.actorType.name)
            // The profile id is written only when present, so a null leaves the key absent.
            session.actorProfileId?.let { put("actorProfileId", it) }
        }.toString()
    }
}
