/*
 * Hosts the forgot-password screen in its own activity, which finishes when the screen calls its
 * back action.
 */
package com.obvovo.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

/** Hosts ForgotPasswordScreen, opened from the login screen's "忘记密码？". */
class ForgotPasswordActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stored theme is applied before setContent, so the first composition already draws
        // with it.
        MyTimeColors.setTheme(ThemeRepository.load(applicationContext))
        setContent { MaterialTheme { ForgotPasswordScreen(onBack = ::finish) } }
    }
}
