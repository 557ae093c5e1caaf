package com.obvovo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import com.obvovo.stubs.StandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric plays the device. The stand-in server runs on loopback
 * and the app points at it; the runner creates the Application (BeforeScrollApp), then MainActivity
 * starts from the launcher intent, each activity it opens is started in turn, and the screen a
 * user then sees is reported as its texts and target/start-screen.png.
 * Its name does not match the test patterns, so only `-Dtest=StartApp` runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StandInServer.start(0)
        System.setProperty("mytime.api.base", server.baseUrl())
        try {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            var top: Activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
            while (true) {
                compose.waitForIdle()
                val next = shadowOf(top).nextStartedActivity ?: break
                val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                top = Robolectric.buildActivity(cls, next).setup().get()
            }
            compose.waitForIdle()
            println("MyTime started against ${server.baseUrl()}; on screen: ${top.javaClass.simpleName}")
            texts(compose.onAllNodes(isRoot()).fetchSemanticsNodes().last()).forEach { println("  $it") }
            val view = top.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/start-screen.png").absoluteFile
            png.parentFile?.mkdirs()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $png")
        } finally {
            server.stop()
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
