package gr.dralemex.app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Brand color schemes: purple as primary, pink as secondary. Roles not set here
 * keep the Material defaults.
 */
object Brand {
    /**
     * The light scheme uses purple and pink directly, while the dark scheme uses the lifted pair.
     * The dark scheme's on-colors reuse the light containers and light on-containers in swapped
     * roles, so editing those hex values in one scheme means editing them in the other.
     */
    val purple      = Color(0xFF7418B8)
    val pink        = Color(0xFFE8307F)
    val purpleLight = Color(0xFFCB9BF2) // lifted purple for dark surfaces
    val pinkLight   = Color(0xFFFF86B8) // lifted pink for dark surfaces

    /** Light scheme. */
    val lightScheme: ColorScheme = lightColorScheme(
        primary              = purple,
        onPrimary            = Color.White,
        primaryContainer     = Color(0xFFF1E3FC),
        onPrimaryContainer   = Color(0xFF2B0647),

        secondary            = pink,
        onSecondary          = Color.White,
        secondaryContainer   = Color(0xFFFFE1EC),
        onSecondaryContainer = Color(0xFF3E0019),
    )

    /** Dark scheme — same brand hues, lifted for dark surfaces. */
    val darkScheme: ColorScheme = darkColorScheme(
        primary              = purpleLight,
        onPrimary            = Color(0xFF2B0647),
        primaryContainer     = Color(0xFF4A1675),
        onPrimaryContainer   = Color(0xFFF1E3FC),

        secondary            = pinkLight,
        onSecondary          = Color(0xFF3E0019),
        secondaryContainer   = Color(0xFF6B1F42),
        onSecondaryContainer = Color(0xFFFFE1EC),
    )
}
