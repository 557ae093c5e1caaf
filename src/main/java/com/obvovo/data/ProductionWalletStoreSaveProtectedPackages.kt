/*
 * Replaces the stored protected package set with the given set.
 */
package com.obvovo.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveProtectedPackages(
    prefs: MutablePreferences,
    packages: Set<String>
) {
    prefs[MyTimePreferences.PROTECTED_PACKAGES] = packages
}
