/*
 * Sends the protected package set from each preferences snapshot downstream, and sends an empty
 * set when none is stored.
 */
package com.obvovo.data

import androidx.datastore.preferences.core.Preferences
import com.obvovo.data.MyTimePreferences.PROTECTED_PACKAGES
import kotlinx.coroutines.flow.FlowCollector

public class ProtectedPackagesCollector(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<Preferences> {
    override suspend fun emit(preferences: Preferences) {
        collector.emit(preferences[PROTECTED_PACKAGES] ?: emptySet())
    }
}
