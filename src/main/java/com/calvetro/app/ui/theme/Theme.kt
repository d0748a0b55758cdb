/*
 * Defines the app's colours, its display font and a label style, and puts them together into the
 * Material theme. Screens use the Fw colours directly for most of their drawing. CalvetroTheme
 * maps a subset of those colours onto a Material dark colour scheme and sets cinzel as the face
 * for four type styles, so that Material components and MaterialTheme.typography follow the same
 * look.
 */
package com.calvetro.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calvetro.app.R

/** The app's palette: gold coins on a night table. gold and night match the fw_gold and fw_night resources. */
object Fw {
  /**
   * Screen background, used behind every screen shown here and as the text colour on gold pills.
   */
  val night = Color(0xFF0E1420)
  /**
   * Card and unselected-pill fill, one step lighter than night.
   */
  val nightRaised = Color(0xFF182133)
  /**
   * Fill for locked pack cards.
   */
  val panel = Color(0xFF1F2A40)
  val line = Color(0xFF33415C)
  /**
   * Also the Material primary and the fill of a selected Choice pill.
   */
  val gold = Color(0xFFD4A84B)
  val goldBright = Color(0xFFF2CF72)
  val goldDeep = Color(0xFF9C7424)
  val cyan = Color(0xFF4FC3D9)
  val text = Color(0xFFE8E4D8)
  val textDim = Color(0xFF9AA3B5)
  val danger = Color(0xFFE56B5D)
  val success = Color(0xFF5CC27A)
  val heart = Color(0xFFE0476B)
  val letterOnGold = Color(0xFF2A1E08)
  val letterOnDark = Color(0xFFF4EEDC)
  /**
   * The four difficulty colours reuse existing values: easy matches success, medium matches cyan,
   * and expert matches danger.
   */
  val easy = Color(0xFF5CC27A)
  val medium = Color(0xFF4FC3D9)
  val hard = Color(0xFFE0A040)
  val expert = Color(0xFFE56B5D)
}

/** The display face, from res/font/cinzel. */
val cinzel = FontFamily(Font(R.font.cinzel))

/** Small spaced capitals for labels. */
val labelCaps = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)

/**
 * Wraps content in a MaterialTheme with the dark scheme and cinzel typography; it should sit at
 * the root of the composition so that every screen below inherits it.
 */
@Composable
fun CalvetroTheme(content: @Composable () -> Unit) {
  // Colour roles and type styles not named here keep Material's dark defaults.
  MaterialTheme(
    colorScheme = darkColorScheme(
      primary = Fw.gold,
      onPrimary = Fw.night,
      secondary = Fw.cyan,
      background = Fw.night,
      onBackground = Fw.text,
      surface = Fw.nightRaised,
      onSurface = Fw.text,
      error = Fw.danger,
    ),
    typography = Typography(
      displaySmall = TextStyle(fontFamily = cinzel, fontWeight = FontWeight.Bold, fontSize = 34.sp, letterSpacing = 4.sp),
      headlineSmall = TextStyle(fontFamily = cinzel, fontWeight = FontWeight.Bold, fontSize = 22.sp),
      titleLarge = TextStyle(fontFamily = cinzel, fontWeight = FontWeight.Bold, fontSize = 20.sp),
      titleMedium = TextStyle(fontFamily = cinzel, fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
    ),
    content = content,
  )
}
