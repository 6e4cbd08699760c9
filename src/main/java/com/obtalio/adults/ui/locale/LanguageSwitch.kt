/*
 * Reads AppLocales.active to set the pill, and on a change writes the new tag back and recreates
 * the hosting activity.
 */
package com.obtalio.adults.ui.locale

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.obtalio.adults.R
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.components.InsetDivider
import com.obtalio.core.design.components.TwoWaySegment

/**
 * The app's language as a two-option pill (Arabic, English). Choosing the other one stores it
 * through [AppLocales] and recreates the activity, so every string is read again in it.
 * [drawDivider] puts a hairline above the pill.
 */
@Composable
fun LanguageSwitch(modifier: Modifier = Modifier, drawDivider: Boolean = false) {
    val context = LocalContext.current
    Column(modifier) {
        if (drawDivider) {
            InsetDivider()
            Spacer(Modifier.height(Spacing.sm))
        }
        // Any active language other than en puts the selection on the Arabic side.
        TwoWaySegment(
            startLabel = stringResource(R.string.language_ar),
            endLabel = stringResource(R.string.language_en),
            endSelected = AppLocales.active == ENGLISH,
            onSelect = { english ->
                val tag = if (english) ENGLISH else ARABIC
                // Choosing the language already shown changes nothing.
                if (tag != AppLocales.active) {
                    // Stored before recreate, so the rebuilt activity reads the new language. When
                    // the context is not an Activity, the language is stored but the screen is not
                    // rebuilt.
                    AppLocales.set(context, tag)
                    (context as? Activity)?.recreate()
                }
            },
            fullWidth = true,
        )
    }
}

private const val ARABIC = "ar"
private const val ENGLISH = "en"
