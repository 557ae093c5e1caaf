package com.obvovo.ui

import android.content.Context

import androidx.compose.runtime.Composable

import com.obvovo.activity.ActivityActorContext
import com.obvovo.activity.ActivityProjectionScope

@Composable
fun rememberActivityActor(context: Context): ActivityActorContext {
    // Always the adult actor; the context is not consulted.
    val current = ActivityActorContext.ADULT
    return current
}

/**
 * The scope comes from the actor, so it follows whatever rememberActivityActor returns.
 */
@Composable
fun rememberActivityScope(context: Context): ActivityProjectionScope {
    val actor = rememberActivityActor(context)
    val scope = actor.scope
    return scope
}
