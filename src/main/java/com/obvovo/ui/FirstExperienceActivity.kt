/*
 * Shows a first-run introduction, then records that it was seen and opens the login screen with
 * the mandatory_auth_gate extra set to true. onCreate applies the stored theme, replaces back
 * handling, and passes finishExperience as the screen's only start action. finishExperience writes
 * the seen flag, launches login and closes this activity.
 */
package com.obvovo.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FirstExperienceActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the loaded theme is already set when the screen is first
        // composed.
        MyTimeColors.setTheme(ThemeRepository.load(applicationContext))
        // Back moves the whole task to the background instead of finishing, so the intro stays
        // until start is tapped.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { moveTaskToBack(true) } },
        )
        setContent { MaterialTheme { FirstExperienceScreen(onFinish = ::finishExperience) } }
    }

    private fun finishExperience() {
        // The flag is written before login opens, so FirstExperiencePrefs.hasSeen returns true
        // from then on.
        FirstExperiencePrefs.markSeen(applicationContext)
        startActivity(
            Intent(this, LoginActivity::class.java).putExtra("mandatory_auth_gate", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        // Finishing removes the intro from the back stack, so back from login does not return to
        // it.
        finish()
    }
}

/** The first-run introduction shown before the login gate: brand, what the app does, and start. */
@Composable
fun FirstExperienceScreen(onFinish: () -> Unit) {
    MyTimePage {
        Spacer(Modifier.height(32.dp))
        BrandBadge()
        Spacer(Modifier.height(20.dp))
        ScreenHeader("MyTime", subtitle = "把时间花在值得的地方。")
        Spacer(Modifier.height(12.dp))
        GoldenCard {
            Text("赚时间", style = MyTimeText.cardTitle)
            Text("专注、运动、学习、阅读和收听，都能换来可用时间。", style = MyTimeText.cardBody)
            Spacer(Modifier.height(12.dp))
            Text("花时间", style = MyTimeText.cardTitle)
            Text("在你选择保护的娱乐 App 里使用赚来的时间。", style = MyTimeText.cardBody)
            Spacer(Modifier.height(12.dp))
            Text("守时间", style = MyTimeText.cardTitle)
            Text("余额用完或规则生效时，MyTime 会提醒你停下来。", style = MyTimeText.cardBody)
        }
        Spacer(Modifier.height(28.dp))
        PrimaryAction("开始使用", onFinish, Modifier.fillMaxWidth())
    }
}
