package com.obvovo.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.obvovo.MainActivity
import com.obvovo.net.AuthStore

/** Hosts RegisterScreen; its onDone means registered (open home) or back to the login screen. */
class RegisterActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyTimeColors.setTheme(ThemeRepository.load(applicationContext))
        setContent { MaterialTheme { RegisterScreen(onDone = ::done) } }
    }

    private fun done() {
        // The login screen below does not watch the session, so a new account opens home here.
        if (AuthStore.isLoggedIn()) {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
        }
        finish()
    }
}
