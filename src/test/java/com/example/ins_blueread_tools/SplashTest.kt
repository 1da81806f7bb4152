/*
 * Robolectric tests of the launcher splash screen. One checks that the device list opens only
 * after the splash delay and that the splash then finishes. The other checks that a saved
 * DarkTheme preference sets the default night mode on every launch. tearDown calls Host.closeAll
 * after each test.
 */
package com.example.ins_blueread_tools

import android.animation.ValueAnimator
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.example.ins_blueread_tools.page.connectPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @After
    fun tearDown() = Host.closeAll()

    @Test
    fun launcherOpensTheDeviceListAfterTheSplashDelay() {
        // A zero duration scale makes animators end at once, so only the splash delay governs
        // timing.
        ValueAnimator.setDurationScale(0f)
        Host.grantAll()
        val splash = Host.launch()
        Host.idle(1400)
        // Nothing is started after 1400, but an intent must exist after 100 more, which places the
        // delay between 1400 and 1500.
        assertNull(shadowOf(splash).nextStartedActivity)
        Host.idle(100)
        assertEquals(connectPage::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(true, splash.isFinishing)
    }

    @Test
    fun splashAppliesTheSavedDarkTheme() {
        Host.app.getSharedPreferences("com.example.ins_blueread_tools", Context.MODE_PRIVATE)
            .edit().putBoolean("DarkTheme", true).commit()
        Host.launch()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // the process dies before the device list opens; the next start applies the theme again
        Host.closeAll()
        // Resetting to NO means the next assertion passes only if the relaunch applies the saved
        // theme again.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        Host.launch()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Default night mode is static and process-wide, so it is restored here to keep it from
        // reaching other tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }
}
