package com.obvovo.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-shapes the preference stream into a flow of protected package sets.
 */
public class ProtectedPackagesFlow(
    private val upstream: Flow<Preferences>
) : Flow<Set<String>> {
    /**
     * Each collect subscribes upstream anew and emits one set per snapshot, even when the set is
     * unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(ProtectedPackagesCollector(collector))
    }
}
