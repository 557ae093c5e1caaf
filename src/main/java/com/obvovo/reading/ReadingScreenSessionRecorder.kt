/*
 * When its effect is disposed, records the finished reading session as an activity fact and then
 * reconciles medals against the actor's sessions. It reads shared screen state. A settled session
 * is skipped. activeDocUri picks the document, and readingSeconds gives the duration. sessionActor
 * supplies the actor type, the profile and the scope used for the projection.
 */
package com.obvovo.reading

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.obvovo.activity.ActivityActorContext
import com.obvovo.activity.ActivityFact
import com.obvovo.activity.ActivityFactsStore
import com.obvovo.activity.ActivityProjection
import com.obvovo.activity.ActivityType
import com.obvovo.medal.MedalEvaluator

internal class ReadingScreenSessionRecorder(
    private val context: Context,
    private val settled: MutableState<Boolean>,
    private val activeDocUri: MutableState<String?>,
    private val readingSeconds: MutableState<Long>,
    private val library: MutableState<ReadingLibrary>,
    private val sessionActor: MutableState<ActivityActorContext>
) : DisposableEffectResult {

    override fun dispose() {
        // Only unsettled sessions of at least 30 seconds are recorded
        if (!settled.value && activeDocUri.value != null && readingSeconds.value >= ReadingLibraryLogic.MIN_FACT_SECONDS) {
            // If no library document has this URI, nothing is recorded; the fact stores the
            // document's name, not its URI.
            library.value.documents.firstOrNull { it.uri == activeDocUri.value }?.let { doc ->
                ActivityFactsStore.record(
                    context,
                    ActivityFact(
                        ActivityType.READING, doc.name, readingSeconds.value,
                        System.currentTimeMillis(),
                        sessionActor.value.actorType,
                        sessionActor.value.profileId)
                )
                // Saves the unlock date of any medal this fact completes.
                MedalEvaluator.reconcile(context, ActivityProjection.sessionsFor(context, sessionActor.value.scope))
            }
        }
    }
}
