/*
 * Starts MainActivity against whatever backend the properties name, then taps each text from a
 * comma-separated list in turn. After each tap it runs eight rounds of idling, consent, service
 * delivery and a short sleep, then waits for loading to end. It then prints the semantics tree and
 * saves a screenshot numbered by step, starting at 0 before any tap.
 */
package com.ralvibex.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: runs the app against the backend that NetworkModule's setting names.
 * `mvn -q test -Dtest=LaunchApp -Dclicks=США,Тест` taps each text in turn, accepting the VPN
 * consent, and after each step prints the screen's text tree and saves target/launch-N.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val host = AndroidHost()

    @After
    fun stop() = host.destroy()

    @Test
    fun run() {
        // An unset property gives an empty list, so only screen 0 is shown.
        val clicks = System.getProperty("clicks", "").split(',').filter { it.isNotBlank() }
        rule.waitForLoad()
        show(0)
        clicks.forEachIndexed { i, text ->
            println("> click \"$text\"")
            rule.waitForText(text)
            // When several nodes match, the first one is tapped.
            rule.onAllNodesWithText(text)[0].performClick()
            // Consent, the service's start and its connect take a few rounds of the main loop.
            repeat(8) {
                rule.waitForIdle()
                host.answerVpnConsent(rule.activity, accept = true)
                host.deliverServiceIntents()
                // The sleep gives background work time that idling does not wait for.
                Thread.sleep(250)
            }
            rule.waitForLoad()
            show(i + 1)
        }
    }

    private fun show(n: Int) {
        println(rule.onRoot().printToString())
        val view = rule.activity.window.decorView
        // NATIVE graphics mode lets view.draw put real pixels into the bitmap, which is sized to
        // the decor view.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Each run overwrites the files a previous run left for the same step numbers.
        File("target/launch-$n.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(screen saved to target/launch-$n.png)")
    }
}
