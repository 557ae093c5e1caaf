/*
 * Renders two PIN inputs and an error caption backed by MutableState holders that the caller owns,
 * so edits here reach whatever code compares the PINs and sets error. The caption appears only
 * while error holds a message.
 */
package com.obvovo.student

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimeText

/** 家长 PIN 设置卡片：输入、确认输入（最多 6 位）及错误提示。*/
class StudentPinSetupFields(
    private val pin: MutableState<String>,
    private val confirm: MutableState<String>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(goldenCard: ColumnScope) {
        PinField(
            label = "家长 PIN（4-6 位数字）",
            value = pin.value,
            onValueChange = { if (it.length <= ParentPinVault.MAX_LENGTH) pin.value = it },
        )
        Spacer(Modifier.height(12.dp))
        PinField(
            label = "再次输入",
            value = confirm.value,
            onValueChange = { if (it.length <= ParentPinVault.MAX_LENGTH) confirm.value = it },
        )
        error.value?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, style = MyTimeText.caption, color = MyTimeColors.negative)
        }
    }
}
