/*
 * Renders a full-width text button that only sets confirmAbandon to true instead of abandoning
 * directly, and keeps it disabled while recording is true.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun EarnAbandonButtonContent(recording: MutableState<Boolean>, confirmAbandon: MutableState<Boolean>) = TextButton(
    onClick = remember { { confirmAbandon.value = true } },
    modifier = Modifier.fillMaxWidth(),
    enabled = !recording.value,
    content = { EarnAbandonButtonLabel() },
)
