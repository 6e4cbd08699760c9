/*
 * Defines the app's extra colours, text styles and compact type ramp, and provides them to Compose
 * through static composition locals that ObtalioTheme reads. The ObtalioTheme composable builds a
 * palette from the accent and dark flag, lets an optional lock-screen ModePalette override some of
 * its fields, and then builds Material's colour scheme from the result. It also wraps everything
 * in MaterialTheme with the Kufi typography. applyObtalioWindowGround uses the same groundOf
 * colour, so the window behind the content matches the composed background. The reduce-motion flag
 * comes from the system animator duration scale.
 */
package com.obtalio.core.design

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/** The accent the app is drawn in. */
enum class ObtalioAccent { GOLD }

/**
 * The colours of one palette (light or dark) beyond Material's scheme.
 *
 * @property dark Whether this is the dark palette.
 * @property accentFillRamp The stops of the accent fill's gradient, lightest first.
 * @property foil The stops of the foil ring's gradient.
 */
data class ObtalioColors(
    val dark: Boolean,
    val accent: Color,
    val accentFill: Color,
    val onAccentFill: Color,
    val accentFillRamp: List<Color>,
    val accentFillEdge: Color,
    val accentTint: Color,
    val brand: Color,
    val commit: Color,
    val danger: Color,
    val dangerContainer: Color,
    val onDangerContainer: Color,
    val warning: Color,
    val success: Color,
    val line: Color,
    val lineStrong: Color,
    val hairline: Color,
    val plateDivider: Color,
    val textSoft: Color,
    val textTertiary: Color,
    val glyphFaint: Color,
    val foil: List<Color>,
    val manageBlue: Color,
    val ink3: Color,
    val surface: Color,
)

/** The app's own text styles. */
data class ObtalioTextStyles(
    val caption: TextStyle,
    val rowTitle: TextStyle,
    val numeral: TextStyle,
    val numeralLarge: TextStyle,
)

/** The compact type ramp of the modes cards. */
data class ObtalioType(
    val body: TextStyle,
    val bodyStrong: TextStyle,
    val caption: TextStyle,
    val meta: TextStyle,
)

/**
 * The colours of a mode's lock screen.
 *
 * @property muted Secondary text.
 * @property text Primary text.
 * @property accent The mode's accent.
 * @property accentFill The fill of the mode's progress.
 */
data class ModePalette(
    val muted: Color,
    val text: Color,
    val accent: Color,
    val accentFill: Color,
)

/** The lock screen palette of each mode. */
object ModePalettes {
    /**
     * The arguments are positional in the order muted, text, accent, accentFill, so reordering
     * ModePalette's fields would silently swap colours here.
     */
    val sleep = ModePalette(Color(0xFF9AA3C7), Color(0xFFE8EAF6), Color(0xFF9FA8DA), Color(0xFF5C6BC0))
    val strict = ModePalette(Color(0xFFC9A9A6), Color(0xFFFBE9E7), Color(0xFFFF8A65), Color(0xFFE64A19))
    val study = ModePalette(Color(0xFFC8BFA5), Color(0xFFFFF8E1), Color(0xFFD4AF37), Color(0xFFB8860B))
}

/** Tabular figures, so numbers keep their width as they change. */
val numericStyle: TextStyle = TextStyle(fontFeatureSettings = "tnum")

/** True when the system asks for no animation (animator duration scale 0). */
val LocalReduceMotion = staticCompositionLocalOf { false }

/**
 * These defaults apply only outside ObtalioTheme: the light palette with the only accent and the
 * platform default font. Static locals suit values that rarely change, because a change recomposes
 * everything below the provider.
 */
private val LocalObtalioColors = staticCompositionLocalOf { colorsFor(dark = false, ObtalioAccent.GOLD) }
private val LocalObtalioTextStyles = staticCompositionLocalOf { textStylesFor(FontFamily.Default) }
private val LocalObtalioType = staticCompositionLocalOf { typeFor(FontFamily.Default) }

/** The theme values, read inside [ObtalioTheme]. */
object ObtalioTheme {
    /**
     * Each getter returns the value provided by the nearest enclosing ObtalioTheme, or the default
     * above when there is none.
     */
    val colors: ObtalioColors
        @Composable @ReadOnlyComposable get() = LocalObtalioColors.current
    val textStyles: ObtalioTextStyles
        @Composable @ReadOnlyComposable get() = LocalObtalioTextStyles.current
    val type: ObtalioType
        @Composable @ReadOnlyComposable get() = LocalObtalioType.current
}

/**
 * The app theme: Material's scheme and typography in Noto Kufi, plus the [ObtalioTheme] values.
 * A [palette] (the lock screen's) takes over the accent and the text colours.
 */
@Composable
fun ObtalioTheme(
    darkTheme: Boolean,
    accent: ObtalioAccent,
    palette: ModePalette? = null,
    content: @Composable () -> Unit,
) {
    // The accent argument picks the palette, and since the enum has one value, only darkTheme
    // changes it.
    val base = colorsFor(darkTheme, accent)
    val colors = if (palette == null) base else {
        // A palette replaces the accent, the fill, the brand colour (set to the palette's accent)
        // and the soft text colour (set to muted). Every other field stays as the base palette has
        // it.
        base.copy(accent = palette.accent, accentFill = palette.accentFill, brand = palette.accent, textSoft = palette.muted)
    }
    // This is the same ground the window gets from applyObtalioWindowGround.
    val ground = groundOf(darkTheme)
    val scheme = if (darkTheme) {
        // In the dark scheme, the palette's text colour feeds onBackground and onSurface, and
        // muted feeds onSurfaceVariant, each falling back to a fixed colour without a palette.
        darkColorScheme(
            primary = colors.accent, onPrimary = colors.onAccentFill,
            background = ground, onBackground = palette?.text ?: Color(0xFFEDE8DC),
            surface = colors.surface, onSurface = palette?.text ?: Color(0xFFEDE8DC),
            onSurfaceVariant = palette?.muted ?: Color(0xFFBDB7AA),
            surfaceContainerHigh = Color(0xFF2C2A26), surfaceContainer = Color(0xFF24221F),
            outline = colors.lineStrong, error = colors.danger,
        )
    } else {
        // The light scheme uses fixed text colours whatever palette is passed, so only the
        // accent-related fields change here, and onPrimary is always white.
        lightColorScheme(
            primary = colors.accent, onPrimary = Color.White,
            background = ground, onBackground = Color(0xFF1C1B18),
            surface = colors.surface, onSurface = Color(0xFF1C1B18),
            onSurfaceVariant = Color(0xFF5F5B52),
            surfaceContainerHigh = Color(0xFFF1ECE0), surfaceContainer = Color(0xFFF6F2E8),
            outline = colors.lineStrong, error = colors.danger,
        )
    }
    val resolver = LocalContext.current.contentResolver
    val reduceMotion = remember(resolver) {
        // The setting is read once per resolver and kept across recompositions. A missing value
        // falls back to 1, so motion is reduced only when the scale is exactly 0.
        Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
    CompositionLocalProvider(
        LocalObtalioColors provides colors,
        LocalObtalioTextStyles provides textStylesFor(Kufi),
        LocalObtalioType provides typeFor(Kufi),
        LocalReduceMotion provides reduceMotion,
    ) {
        // MaterialTheme sits inside the app locals, so content can read both ObtalioTheme values
        // and MaterialTheme values.
        MaterialTheme(colorScheme = scheme, typography = KufiTypography) {
            // Text and glyphs without a colour of their own read on the ground in both palettes.
            CompositionLocalProvider(LocalContentColor provides scheme.onBackground, content = content)
        }
    }
}

/**
 * Paints the window behind the content in the theme's ground and sets the system bar icons to
 * read on it.
 */
fun Activity.applyObtalioWindowGround(isDark: Boolean, accent: ObtalioAccent) {
    // The window background is set to the ground colour so that nothing else shows behind or
    // around the composed content.
    window.setBackgroundDrawable(ColorDrawable(groundOf(isDark).toArgb()))
    WindowCompat.getInsetsController(window, window.decorView).apply {
        // A true value asks for dark system bar icons, which suit the light ground, so both flags
        // follow !isDark.
        isAppearanceLightStatusBars = !isDark
        isAppearanceLightNavigationBars = !isDark
    }
}

/** The window and screen ground. */
private fun groundOf(dark: Boolean): Color = if (dark) Color(0xFF141311) else Color(0xFFFAF7F0)

/**
 * Each weight maps to its own font resource, so a style asking for a weight missing from this list
 * is matched by the font system to the nearest weight present.
 */
private val Kufi = FontFamily(
    Font(R.font.noto_kufi_regular, FontWeight.Normal),
    Font(R.font.noto_kufi_medium, FontWeight.Medium),
    Font(R.font.noto_kufi_semibold, FontWeight.SemiBold),
    Font(R.font.noto_kufi_bold, FontWeight.Bold),
    Font(R.font.noto_kufi_extrabold, FontWeight.ExtraBold),
    Font(R.font.noto_kufi_black, FontWeight.Black),
)

/**
 * Starts from Material's default Typography and copies every style with only the font family
 * swapped, keeping the default sizes, weights and spacing.
 */
private val KufiTypography = Typography().run {
    fun TextStyle.kufi() = copy(fontFamily = Kufi)
    Typography(
        displayLarge = displayLarge.kufi(), displayMedium = displayMedium.kufi(), displaySmall = displaySmall.kufi(),
        headlineLarge = headlineLarge.kufi(), headlineMedium = headlineMedium.kufi(),
        headlineSmall = headlineSmall.kufi(),
        titleLarge = titleLarge.kufi(), titleMedium = titleMedium.kufi(), titleSmall = titleSmall.kufi(),
        bodyLarge = bodyLarge.kufi(), bodyMedium = bodyMedium.kufi(), bodySmall = bodySmall.kufi(),
        labelLarge = labelLarge.kufi(), labelMedium = labelMedium.kufi(), labelSmall = labelSmall.kufi(),
    )
}

/**
 * The numeral styles merge in numericStyle, so digits take equal widths, and a counting number
 * keeps its width.
 */
private fun textStylesFor(family: FontFamily) = ObtalioTextStyles(
    caption = TextStyle(fontFamily = family, fontSize = 12.sp, lineHeight = 16.sp),
    rowTitle = TextStyle(fontFamily = family, fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium),
    numeral = TextStyle(fontFamily = family, fontSize = 22.sp, fontWeight = FontWeight.SemiBold).merge(numericStyle),
    numeralLarge = TextStyle(fontFamily = family, fontSize = 32.sp, fontWeight = FontWeight.Bold).merge(numericStyle),
)

/**
 * body and bodyStrong differ only in weight, as do meta and caption, so the sizes of each pair
 * stay aligned.
 */
private fun typeFor(family: FontFamily) = ObtalioType(
    body = TextStyle(fontFamily = family, fontSize = 14.sp, lineHeight = 20.sp),
    bodyStrong = TextStyle(fontFamily = family, fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
    caption = TextStyle(fontFamily = family, fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium),
    meta = TextStyle(fontFamily = family, fontSize = 12.sp, lineHeight = 16.sp),
)

/**
 * The when covers every ObtalioAccent value, so adding an accent forces a new branch here.
 */
private fun colorsFor(dark: Boolean, accent: ObtalioAccent): ObtalioColors = when (accent) {
    // In the dark palette, accent, accentFill and brand share one value, and the foil list starts
    // and ends on that same colour.
    ObtalioAccent.GOLD -> if (dark) {
        ObtalioColors(
            dark = true,
            accent = Color(0xFFD4AF37), accentFill = Color(0xFFD4AF37), onAccentFill = Color(0xFF1C1B18),
            accentFillRamp = listOf(Color(0xFFE9CF7A), Color(0xFFD4AF37)), accentFillEdge = Color(0xFFB8941F),
            accentTint = Color(0xFF3A3220), brand = Color(0xFFD4AF37), commit = Color(0xFFE0B84A),
            danger = Color(0xFFF2B8B5), dangerContainer = Color(0xFF601410), onDangerContainer = Color(0xFFF9DEDC),
            warning = Color(0xFFFFB74D), success = Color(0xFF81C784),
            line = Color(0xFF3A3833), lineStrong = Color(0xFF4F4C45), hairline = Color(0xFF3A3833),
            plateDivider = Color(0xFF45423B), textSoft = Color(0xFFBDB7AA), textTertiary = Color(0xFF8C877C),
            glyphFaint = Color(0xFF6B675E),
            foil = listOf(Color(0xFFD4AF37), Color(0xFFF3E5AB), Color(0xFFB8860B), Color(0xFFD4AF37)),
            manageBlue = Color(0xFF8AB4F8), ink3 = Color(0xFF6F6A60), surface = Color(0xFF1E1D1A),
        )
    } else {
        // In the light palette, accent and accentFill are separate values, and the foil list
        // starts and ends on accentFill's colour. This accent feeds the Material primary that the
        // light scheme pairs with white text.
        ObtalioColors(
            dark = false,
            accent = Color(0xFF9A7400), accentFill = Color(0xFFC9A227), onAccentFill = Color(0xFF1C1B18),
            accentFillRamp = listOf(Color(0xFFE3C565), Color(0xFFC9A227)), accentFillEdge = Color(0xFFA88515),
            accentTint = Color(0xFFF5ECD2), brand = Color(0xFF9A7400), commit = Color(0xFF8C6A00),
            danger = Color(0xFFB3261E), dangerContainer = Color(0xFFF9DEDC), onDangerContainer = Color(0xFF410E0B),
            warning = Color(0xFFB26A00), success = Color(0xFF2E7D32),
            line = Color(0xFFE4DED0), lineStrong = Color(0xFFCFC6B2), hairline = Color(0xFFE4DED0),
            plateDivider = Color(0xFFD9D2C2), textSoft = Color(0xFF5F5B52), textTertiary = Color(0xFF8A857A),
            glyphFaint = Color(0xFFB5AE9F),
            foil = listOf(Color(0xFFC9A227), Color(0xFFF3E5AB), Color(0xFF9A7400), Color(0xFFC9A227)),
            manageBlue = Color(0xFF3B6EA8), ink3 = Color(0xFFA8A294), surface = Color(0xFFFFFFFF),
        )
    }
}
