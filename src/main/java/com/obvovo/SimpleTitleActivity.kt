package com.obvovo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.obvovo.ui.GoldenTextAction
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimePage
import com.obvovo.ui.ScreenHeader
import com.obvovo.ui.ThemeRepository

/** A page that only shows its title with a way back; subclasses pass the title. */
open class SimpleTitleActivity(private val title: String) : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyTimeColors.setTheme(ThemeRepository.load(applicationContext))
        setContent {
            MaterialTheme {
                MyTimePage {
                    GoldenTextAction("‹ 返回", ::finish)
                    ScreenHeader(title)
                }
            }
        }
    }
}
