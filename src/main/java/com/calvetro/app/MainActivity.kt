/*
 * Turns on edge-to-edge drawing with transparent dark system bars, then renders the navigation
 * root inside the app theme.
 */
package com.calvetro.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.calvetro.app.ui.theme.CalvetroTheme

/** Single-Activity shell hosting the Compose navigation root. */
class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
      navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
    )
    // The cast assumes CalvetroApp is the registered Application, whose onCreate has already set
    // repo.
    val repo = (application as CalvetroApp).repo
    setContent {
      CalvetroTheme {
        AppRoot(repo)
      }
    }
  }
}
