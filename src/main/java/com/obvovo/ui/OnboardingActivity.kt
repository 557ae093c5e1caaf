/*
 * Runs the onboarding screen in Compose and keeps its progress in ProtectionPrefs. A reset extra
 * rewinds the saved step to 0 at creation. Finishing marks onboarding done, stores step 5 and
 * closes the activity. Each resume increments a counter that is passed into the screen.
 */
package com.obvovo.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableIntStateOf
import com.obvovo.protection.ProtectionPrefs

class OnboardingActivity : ComponentActivity() {
    internal val refreshTick = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the step is rewound. The done flag written by onFinish keeps its stored value.
        if (intent.getBooleanExtra(EXTRA_RESET, false)) {
            ProtectionPrefs.setOnboardingStep(this, 0)
        }
        setContent {
            MaterialTheme {
                // refreshTick is read inside the setContent lambda, so each onResume increment
                // recomposes the screen with the new value.
                OnboardingScreen(
                    onFinish = {
                        ProtectionPrefs.setOnboardingDone(this, true)
                        ProtectionPrefs.setOnboardingStep(this, 5)
                        finish()
                    },
                    refreshTick = refreshTick.intValue,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Bumped on every resume so the onboarding screen recomposes with fresh state.
        refreshTick.intValue += 1
    }

    companion object {
        /**
         * A launch without this boolean extra reads it as false and keeps the saved step.
         */
        const val EXTRA_RESET = "reset_onboarding"
    }
}
