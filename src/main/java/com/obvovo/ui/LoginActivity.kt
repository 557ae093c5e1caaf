/*
 * Entry screen for signing in. It jumps straight to the main screen when a session already exists
 * and otherwise shows the Compose login UI. A boolean intent extra marks a mandatory gate: back
 * then moves the task to the background, the screen gets allowBack false, and the flag is passed
 * on to registration.
 */
package com.obvovo.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.obvovo.MainActivity
import com.obvovo.net.AuthStore

class LoginActivity : ComponentActivity() {
    /**
     * Reads the extra on each access, and a null intent or missing extra gives false.
     */
    private val mandatoryGate: Boolean
        get() = intent?.getBooleanExtra(EXTRA_MANDATORY_GATE, false) == true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyTimeColors.setTheme(ThemeRepository.load(applicationContext))
        // Returning before the back callback and content are set up means a signed-in user never
        // sees this screen.
        if (AuthStore.isLoggedIn()) {
            openAuthenticatedMain()
            return
        }
        // With a mandatory gate, back sends the task to the background instead of leaving the screen
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(mandatoryGate) {
                // The callback is enabled only for a mandatory gate, so without one the default
                // back handling applies.
                override fun handleOnBackPressed() {
                    moveTaskToBack(true)
                }
            },
        )
        setContent {
            MaterialTheme {
                LoginScreen(
                    onDone = ::openAuthenticatedMain,
                    onBack = ::finish,
                    allowBack = !mandatoryGate,
                    onOpenRegister = {
                        startActivity(
                            Intent(this, RegisterActivity::class.java)
                                .putExtra(EXTRA_MANDATORY_GATE, mandatoryGate),
                        )
                    },
                )
            }
        }
    }

    private fun openAuthenticatedMain() {
        // Re-checks the session so that onDone does nothing unless AuthStore reports a login.
        if (!AuthStore.isLoggedIn()) return
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes this activity from the stack, so back from the main
        // screen cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    companion object {
        const val EXTRA_MANDATORY_GATE = "mandatory_auth_gate"
    }
}
