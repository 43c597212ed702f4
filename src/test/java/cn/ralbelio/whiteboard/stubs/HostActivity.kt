/*
 * Provides a JUnit rule that, before each test, registers ComponentActivity with Robolectric's
 * package manager so createComposeRule() can launch it.
 */
package cn.ralbelio.whiteboard.stubs

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/** Declares the host activity of createComposeRule(), which the app's manifest does not declare. */
fun hostActivityRule(): TestRule = object : ExternalResource() {
    override fun before() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        // addActivityIfNotPresent leaves an existing entry alone, so running the rule again adds
        // nothing.
        shadowOf(application.packageManager)
            .addActivityIfNotPresent(ComponentName(application, ComponentActivity::class.java))
    }
}
