/*
 * Suspending lookup of recent activity facts from ActivityProjection, limited to the given actor's
 * scope and capped at three entries.
 */
package com.obvovo.ui

import android.content.Context
import com.obvovo.activity.ActivityActorContext
import com.obvovo.activity.ActivityProjection

internal suspend fun recentActivityFacts(context: Context, activityActor: ActivityActorContext) =
    ActivityProjection.recentFactsFor(
        context = context,
        scope = activityActor.scope,
        limit = 3,
    )
