/*
 * Stands in for Android around the app in Robolectric tests, playing the system's part after each
 * tap. Callers tap a control and let the UI settle, then answer consent, then deliver intents,
 * which all go to one GreenVpnService controller. destroy ends the service and clears its static
 * error, so one test's state does not reach the next.
 */
package com.ralvibex.vpn

import android.app.Activity
import android.app.Application
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.ralvibex.vpn.vpn.GreenVpnService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Android's part around the app under Robolectric, for the tests and the start: it answers the VPN
 * consent dialog and hands each service intent the app starts to GreenVpnService.
 */
class AndroidHost {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var service: ServiceController<GreenVpnService>? = null
    /**
     * Grows with each delivered start, so every start gets a new id, as Android gives.
     */
    private var startId = 0

    fun answerVpnConsent(activity: Activity, accept: Boolean) {
        // Does nothing when the activity has no pending start for result.
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        shadowOf(activity).receiveResult(request.intent, if (accept) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /**
     * Drains the queue, so several starts queued by one tap are all delivered in order.
     */
    fun deliverServiceIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // A service that stopped itself is destroyed, as Android would, before the next start.
            val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            // With no service yet, or one that stopped itself, a new controller is built with this
            // intent and created.
            if (running == null) {
                destroy()
                service = Robolectric.buildService(GreenVpnService::class.java, intent).create()
            }
            // Every intent, the first included, goes through startCommand with flags 0.
            service!!.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun serviceInstance(): GreenVpnService? = service?.get()

    fun destroy() {
        service?.destroy()
        service = null
        GreenVpnService.clearError()
    }
}

/** Waits until the screen's loading indicator is gone. */
fun ComposeTestRule.waitForLoad() = waitUntil(20_000) {
    // An indeterminate progress bar marks loading; waitUntil throws if one is still there after 20
    // seconds.
    onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
}

/** Waits until a node with this text shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
