/*
 * Builds the app's Material 3 theme from the palette constants and two bundled font resources,
 * then passes both to MaterialTheme for all content inside. The dark scheme maps the palette onto
 * Material colour roles. The typography starts from the default type scale and swaps only the font
 * family of the styles used here, so sizes and weights stay as Material defines them.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

/** Display face of the brand title. */
val CinzelFontFamily = FontFamily(Font(R.font.cinzel))

/** Text face of everything else. */
val MontserratFontFamily = FontFamily(Font(R.font.montserrat))

/**
 * Held at file level rather than inside the composable, so every recomposition reuses the same
 * scheme object.
 */
private val DarkColors = darkColorScheme(
    primary = ElectricBlue,
    onPrimary = Color.White,
    secondary = IceCyanBlue,
    onSecondary = ObsidianBlack,
    background = ObsidianBlack,
    onBackground = Color.White,
    surface = CarbonBlack,
    onSurface = Color.White,
    surfaceVariant = MidnightBlueSurface,
    onSurfaceVariant = IceCyanBlue,
    error = SignalRed
)

/**
 * The app's Material 3 theme. dynamicColor is accepted for the caller's form; the panel keeps its own
 * palette, so wallpaper colours are never used.
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Styles not copied below, such as bodyLarge, keep the default font family, not Montserrat.
    val base = Typography()
    val typography = Typography(
        headlineMedium = base.headlineMedium.copy(fontFamily = CinzelFontFamily),
        titleLarge = base.titleLarge.copy(fontFamily = MontserratFontFamily),
        titleMedium = base.titleMedium.copy(fontFamily = MontserratFontFamily),
        bodyMedium = base.bodyMedium.copy(fontFamily = MontserratFontFamily),
        bodySmall = base.bodySmall.copy(fontFamily = MontserratFontFamily),
        labelLarge = base.labelLarge.copy(fontFamily = MontserratFontFamily),
        labelMedium = base.labelMedium.copy(fontFamily = MontserratFontFamily)
    )
    // darkTheme defaults to true, so callers that pass nothing get DarkColors. Passing false gives
    // the library's light scheme with ElectricBlue as primary.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else lightColorScheme(primary = ElectricBlue),
        typography = typography,
        content = content
    )
}
