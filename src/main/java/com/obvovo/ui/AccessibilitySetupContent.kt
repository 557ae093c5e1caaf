/*
 * Shows the accessibility setup row, with its status taken from the shared accessibilityOn state.
 * While that state is false it also shows a button that calls openAccessibilityDisclosure with the
 * held context. Whoever updates accessibilityOn decides both the label and whether the button
 * appears.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AccessibilitySetupContent(
    private val context: Context,
    private val accessibilityOn: MutableState<Boolean>,
) {
    @Composable
    fun invoke(goldenCard: ColumnScope) {
        SetupItem(
            title = "MyTime 时间保护",
            state = if (accessibilityOn.value) SetupState.SYSTEM_OK else SetupState.SYSTEM_MISSING,
            okText = "已开启",
            missingText = "未开启",
            body = "用于识别受保护 App 并执行时间保护。未开启时，保护功能无法正常工作。",
        )
        // The button and its spacer are shown only while the service is reported off, and they
        // disappear on the next recomposition once the state turns true.
        if (!accessibilityOn.value) {
            Spacer(Modifier.height(8.dp))
            PrimaryAction("去开启", onClick = { openAccessibilityDisclosure(context) })
        }
    }
}
