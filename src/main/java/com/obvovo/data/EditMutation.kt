package com.obvovo.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Applies the given mutation to the preferences being edited.
 */
internal class EditMutation(
    private val mutate: suspend (MutablePreferences) -> Unit
) {
    /**
     * Awaits the wrapped lambda and applies its edits in place.
     */
    suspend operator fun invoke(preferences: MutablePreferences) = mutate(preferences)
}
