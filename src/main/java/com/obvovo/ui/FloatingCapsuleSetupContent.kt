/*
 * Renders a labelled switch for the floating time capsule. Each toggle keeps the in-memory flag
 * and the value stored through ProtectionPrefs the same.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obvovo.protection.ProtectionPrefs

/**
 * The caller owns floatingCapsuleEnabled and supplies its starting value, because this class only
 * writes the preference and never reads it back.
 */
internal class FloatingCapsuleSetupContent(
    private val context: Context,
    private val floatingCapsuleEnabled: MutableState<Boolean>,
) {
    @Composable
    fun invoke(goldenCard: ColumnScope) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the Switch leaves over, so the switch
            // stays at the end of the row.
            Column(Modifier.weight(1f)) {
                Text("显示悬浮时间胶囊", style = MyTimeText.cardTitle)
                Text("保护 App 前台时显示剩余时间，可随时关闭。", style = MyTimeText.caption)
            }
            // onCheckedChange first writes the shared state, which makes this switch recompose
            // with the new position, and then saves the value. The switch only mirrors
            // floatingCapsuleEnabled, so without that write it would not move.
            Switch(
                checked = floatingCapsuleEnabled.value,
                onCheckedChange = {
                    floatingCapsuleEnabled.value = it
                    ProtectionPrefs.setFloatingCapsuleEnabled(context, it)
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = MyTimeColors.onPrimary,
                    checkedTrackColor = MyTimeColors.primary,
                    checkedBorderColor = MyTimeColors.primary,
                    uncheckedThumbColor = MyTimeColors.textSecondary,
                    uncheckedTrackColor = MyTimeColors.cardBorder,
                    uncheckedBorderColor = MyTimeColors.cardBorder,
                ),
            )
        }
    }
}
