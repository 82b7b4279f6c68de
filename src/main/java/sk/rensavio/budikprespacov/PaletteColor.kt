/*
 * Palette entry pairing a color with Slovak and English names and a suggested secondary key.
 */
package sk.rensavio.budikprespacov

import androidx.compose.ui.graphics.Color

data class PaletteColor(
    val key: String,
    val nameSk: String,
    val nameEn: String,
    val color: Color,
    val recommendedSecondaryKey: String
)
