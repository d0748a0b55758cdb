/*
 * Builds the app's icons as vector images, each one a single path on a 24 by 24 grid filled with
 * white. The white fill means a tint, such as the one BackBar applies, recolours it fully. Each
 * val is built once, when the object is first used, by icon, which wraps the given drawing
 * commands in an ImageVector. The circle helper lets the paths include round shapes.
 */
package com.calvetro.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** Placeholder icons: one plain solid shape each on a 24-unit grid, tinted by the caller. */
object FwIcons {
  /**
   * A triangle pointing left, from the right edge at x 16 to its tip at x 6.
   */
  val back = icon("back") { moveTo(16f, 4f); lineTo(6f, 12f); lineTo(16f, 20f); close() }
  val undo = icon("undo") { moveTo(4f, 10f); lineTo(12f, 4f); lineTo(12f, 8f); lineTo(20f, 8f); lineTo(20f, 16f); lineTo(12f, 16f); lineTo(12f, 12f); close() }
  /**
   * A disc centred at (12, 10) with radius 7 reaches down to y 17, where the rectangle for the
   * base begins.
   */
  val lightbulb = icon("lightbulb") { circle(12f, 10f, 7f); moveTo(9f, 17f); lineTo(15f, 17f); lineTo(15f, 22f); lineTo(9f, 22f); close() }
  val log = icon("log") { moveTo(5f, 4f); lineTo(19f, 4f); lineTo(19f, 20f); lineTo(5f, 20f); close() }
  /**
   * A filled disc with radius 8 at the centre of the grid.
   */
  val restart = icon("restart") { circle(12f, 12f, 8f) }
  val eyeOpen = icon("eyeOpen") { moveTo(2f, 12f); lineTo(12f, 5f); lineTo(22f, 12f); lineTo(12f, 19f); close() }
  val eyeClosed = icon("eyeClosed") { moveTo(2f, 11f); lineTo(22f, 11f); lineTo(22f, 14f); lineTo(2f, 14f); close() }
  val backspace = icon("backspace") { moveTo(2f, 12f); lineTo(8f, 5f); lineTo(22f, 5f); lineTo(22f, 19f); lineTo(8f, 19f); close() }
  val check = icon("check") { moveTo(3f, 13f); lineTo(6f, 10f); lineTo(10f, 14f); lineTo(18f, 5f); lineTo(21f, 8f); lineTo(10f, 20f); close() }

  private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    // Drawn as two half-circle arcs, from the left point to the right and back again, because a
    // single arc whose start and end points are the same draws nothing. For circle(12, 10, 7), it
    // starts at (5, 10), arcs to (19, 10), then arcs back to (5, 10).
    moveTo(cx - r, cy); arcTo(r, r, 0f, true, false, cx + r, cy); arcTo(r, r, 0f, true, false, cx - r, cy); close()
  }

  /**
   * The viewport is 24 by 24 units at a 24dp size, so one path unit equals one dp at the default
   * size.
   */
  private fun icon(name: String, shape: PathBuilder.() -> Unit) =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.White), pathBuilder = shape).build()
}
