/*
 * Composables that turn the stored student-mode ownership state and active profile id into an
 * activity actor, and expose that actor's projection scope to screens.
 */
package com.obvovo.ui

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.obvovo.activity.ActivityActorContext
import com.obvovo.activity.ActivityProjectionScope
import com.obvovo.student.ActivityActorResolver
import com.obvovo.student.StudentOwnershipStoreProvider
import com.obvovo.student.StudentProfileStoreProvider

@Composable
fun rememberActivityActor(context: Context): ActivityActorContext {
    // Adult until the student-mode state has been read, then whatever the resolver makes of it.
    val app = context.applicationContext
    // remember keyed on the application context keeps the same flow across recompositions, and
    // collectAsState starts at null until the first emission arrives.
    val ownership by remember(app) { StudentOwnershipStoreProvider.get(app).state }.collectAsState(null)
    val profileId by remember(app) { StudentProfileStoreProvider.get(app).activeProfileId }.collectAsState(null)
    // Once ownership is known, a null profile id is still passed to the resolver as is.
    return ownership?.let { ActivityActorResolver.resolve(it, profileId) } ?: ActivityActorContext.ADULT
}

@Composable
fun rememberActivityScope(context: Context): ActivityProjectionScope {
    return rememberActivityActor(context).scope
}
