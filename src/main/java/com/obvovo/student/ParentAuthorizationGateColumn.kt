/*
 * Shows a parent-PIN prompt inside a column: a title, a caption saying the action weakens student
 * protection and asking for the parent PIN, a masked numeric field, an optional error line, and a
 * cancel/confirm row. The PIN text and the error message live in MutableState objects owned by the
 * caller. The field reads and writes pinState, and the error line appears whenever errorState
 * holds a non-null string. Confirm launches a coroutine in the given scope that passes the store,
 * both callbacks and both states to authorizeParentPin. Cancel calls onDismiss directly.
 */
package com.obvovo.student

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obvovo.ui.GoldenPillButton
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimeText
import com.obvovo.ui.PrimaryAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ParentAuthorizationGateColumn(
    private val pinState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val store: StudentOwnershipStore,
    private val onAuthorized: () -> Unit,
    private val onDenied: (Long, Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        Text(
            text = "需要家长授权",
            style = MyTimeText.cardTitle,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "此操作会减弱学生保护，请输入家长 PIN。",
            style = MyTimeText.caption,
        )
        Spacer(Modifier.height(12.dp))
        // PasswordVisualTransformation only masks what is drawn, so pinState still holds the plain
        // digits that are later checked.
        OutlinedTextField(
            value = pinState.value,
            // Keep only digits, at most six of them.
            onValueChange = { value: String -> pinState.value = value.filter { Character.isDigit(it) }.take(ParentPinVault.MAX_LENGTH) },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
        // This reads errorState during composition, so any later change to it recomposes the
        // prompt and shows or hides the error line.
        val error = errorState.value
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = error,
                style = MyTimeText.caption,
                color = MyTimeColors.negative,
            )
        }
        Spacer(Modifier.height(14.dp))
        // Both buttons take weight 1f, so they split the row's width equally with a 10dp gap
        // between them.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            GoldenPillButton(
                text = "取消",
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
            )
            PrimaryAction(
                text = "确认",
                onClick = { submitPin(scope, store, onAuthorized, onDenied, pinState, errorState) },
                modifier = Modifier.weight(1f),
            )
        }
    }

    /**
     * This returns at once and leaves the check to a coroutine, so two quick taps start two
     * separate authorizeParentPin calls against the same states.
     */
    private fun submitPin(
        scope: CoroutineScope,
        store: StudentOwnershipStore,
        onAuthorized: () -> Unit,
        onDenied: (Long, Int) -> Unit,
        pinState: MutableState<String>,
        errorState: MutableState<String?>,
    ) {
        // The coroutine belongs to the caller's scope, so cancelling that scope also cancels a
        // check that is still running.
        scope.launch {
            authorizeParentPin(store, onAuthorized, onDenied, pinState, errorState)
        }
    }
}
