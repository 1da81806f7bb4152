/*
 * Stand-in for androidx.activity's EdgeToEdge (activity 1.8.0 and later), which can't be built
 * here beside the activity 1.3.1 that the other libraries allow: a small working replacement
 * that lets the window draw behind the transparent system bars.
 */
package androidx.activity

import android.graphics.Color
import androidx.core.view.WindowCompat

object EdgeToEdge {
    @JvmStatic
    fun enable(activity: ComponentActivity) = activity.enableEdgeToEdge()
}

/**
 * Unlike androidx, takes no bar-style arguments.
 */
fun ComponentActivity.enableEdgeToEdge() {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
