/*
 * Pairs a typeface with a text size as one fixed value.
 */
package app.book

import android.graphics.Typeface

internal class FontStyle(
    val typeface: Typeface,
    val size: Float,
)
