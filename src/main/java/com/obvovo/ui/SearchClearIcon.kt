/*
 * Shows a close icon only while the search query is non-empty. Tapping it clears the query, and
 * the icon then disappears on the next recomposition.
 */
package com.obvovo.ui

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class SearchClearIcon(
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        if (query.value.isNotEmpty()) {
            // With a null contentDescription, accessibility services have no label to announce for
            // this icon.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                tint = MyTimeColors.textSecondary,
                modifier = Modifier.clickable(
                    onClick = remember { { query.value = "" } },
                ),
            )
        }
    }
}
