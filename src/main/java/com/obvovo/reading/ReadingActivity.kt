package com.obvovo.reading

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.ThemeRepository

/** The reader, opened from the earn tab's 阅读 card with no extras. */
class ReadingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyTimeColors.setTheme(ThemeRepository.load(applicationContext))
        setContent {
            MaterialTheme {
                ReadingScreen(onBack = ::finish)
            }
        }
    }
}
