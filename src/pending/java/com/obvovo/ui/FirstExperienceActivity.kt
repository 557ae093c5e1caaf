package com.obvovo.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class FirstExperienceActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Load the saved theme before setContent so the first composition already uses it.
        MyTimeColors.setTheme(ThemeRepository.load(applicationContext))
        // Back sends the task to the background instead of finishing, so Back cannot skip this
        // flow.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { moveTaskToBack(true) } },
        )
        setContent { MaterialTheme { FirstExperienceScreen(onFinish = ::finishExperience) } }
    }

    private fun finishExperience() {
        // Mark seen before leaving, so a later launch does not show this again.
        FirstExperiencePrefs.markSeen(applicationContext)
        startActivity(
            Intent(this, LoginActivity::class.java).putExtra("mandatory_auth_gate", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        finish()
    }
}
