package com.obvovo.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.obvovo.net.ApiErrorCopy
import com.obvovo.net.MyTimeApi

// Outlined text field for the auth forms; shows a trailing text button only when
// both a toggle label and a toggle action are given.
@Composable
fun AuthField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    singleLine: Boolean,
    hidden: Boolean = false,
    toggleLabel: String? = null,
    onToggle: (() -> Unit)? = null,
    enabled: Boolean = true,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    focusRequester: FocusRequester? = null,
    keyboardType: KeyboardType = if (hidden) KeyboardType.Password else KeyboardType.Text,
) {
    // A hidden field both masks the text and asks for a password keyboard. A missing focus
    // requester adds an empty Modifier, so the chain stays valid.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = singleLine,
        enabled = enabled,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = imeAction,
        ),
        keyboardActions = keyboardActions,
        label = { Text(label) },
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        trailingIcon = if (toggleLabel != null && onToggle != null) {
            {
                // The trailing slot is null unless both the label and the action are given, so a
                // lone label never renders a dead button.
                TextButton(onClick = onToggle) { Text(toggleLabel) }
            }
        } else null,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = MyTimeColors.primary,
            unfocusedBorderColor = MyTimeColors.cardBorder,
            focusedContainerColor = MyTimeColors.cardOnPlain,
            unfocusedContainerColor = MyTimeColors.cardOnPlain,
            cursorColor = MyTimeColors.primary,
        ),
    )
}

// The account-security forms' name for AuthField: single line, masked when isPassword.
@Composable
fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
) {
    AuthField(label, value, onValueChange, singleLine = true, hidden = isPassword, imeAction = imeAction, keyboardType = keyboardType)
}

/**
 * Auth error wording comes only from ApiErrorCopy.authText.
 */
internal fun friendlyAuthError(error: MyTimeApi.Result.Err): String = ApiErrorCopy.authText(error)

/**
 * Returns null when both fields pass. Otherwise it returns the message for the first blank field,
 * so username is checked before password. Whitespace-only input counts as blank.
 */
internal fun validate(username: String, password: String): String? = when {
    username.isBlank() -> "请输入账号"
    password.isBlank() -> "请输入密码"
    else -> null
}
