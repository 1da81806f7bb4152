package com.example.ins_blueread_tools.loading

import android.animation.AnimatorInflater
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.example.ins_blueread_tools.R
import com.example.ins_blueread_tools.page.connectPage

/**
 * Launch screen that applies the saved theme once, plays the logo rotation, then opens connectPage
 * after 1.5 seconds.
 */
class splashScreen : AppCompatActivity() {

    private val DURATION_SPLASHSCREEN = 1500L
    private var DarkTheme = false
    private var isAlreadyDo = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_layout)

        val sharedPreferences = getSharedPreferences("com.example.ins_blueread_tools", Context.MODE_PRIVATE)

        DarkTheme = sharedPreferences.getBoolean("DarkTheme", false)
        // Only the recreate that a mode switch causes comes back with a saved state; a flag left
        // by a launch that never reached connectPage does not skip the theme on a fresh start.
        isAlreadyDo = savedInstanceState != null && sharedPreferences.getBoolean("splashDo", false)

        if (!isAlreadyDo) {
            // Set before any mode switch, so the recreated activity skips straight to the
            // animation.
            sharedPreferences.edit().putBoolean("splashDo", true).apply()
            // Switching the night mode recreates the activity, which then takes the other branch
            val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            // Only switch when the saved preference and the current mode differ; switching to the
            // mode already in use would not recreate the activity.
            if (DarkTheme && currentNightMode != Configuration.UI_MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else if (!DarkTheme && currentNightMode != Configuration.UI_MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            } else {
                val logo = findViewById<View>(R.id.splashLogo)
                val animator = AnimatorInflater.loadAnimator(this, R.animator.rotate)
                animator.setTarget(logo)
                animator.start()

                // finish() removes the splash from the back stack so Back does not return to it.
                Handler().postDelayed({
                    val intent = Intent(this, connectPage::class.java)
                    startActivity(intent)
                    finish()
                }, DURATION_SPLASHSCREEN)
            }
        } else {
            // Reached after the recreate; the theme is not checked again here.
            val logo = findViewById<View>(R.id.splashLogo)
            val animator = AnimatorInflater.loadAnimator(this, R.animator.rotate)
            animator.setTarget(logo)
            animator.start()

            Handler().postDelayed({
                val intent = Intent(this, connectPage::class.java)
                startActivity(intent)
                finish()
            }, DURATION_SPLASHSCREEN)


        }
    }
}
