/*
 * Supplies the input controls: text, search and phone fields, the switch, and several
 * single-choice rows. ObtalioTextField wraps Material's outlined field with error, password and
 * text-direction handling. PhoneField pairs it with a dial-code button that opens a searchable
 * country dialog. ThemeSwitch, SegmentRow and TwoWaySegment map their own values onto indices and
 * draw through the private Segments row, while ChoiceChips draws Pill items. In both kinds of row,
 * each item is selectable inside a selectable group, so it reads as one choice among several.
 */
package com.obtalio.core.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.obtalio.core.design.Border
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.R
import com.obtalio.core.design.Shapes
import com.obtalio.core.design.Spacing
import java.util.Locale

/**
 * A text field with a floating [label] (or a [placeholder]). A non-null [error] marks the field,
 * and shows under it unless empty. [isPassword] hides the text behind a show/hide toggle; [ltr]
 * keeps Latin input (e-mail, phone, codes) left to right.
 */
@Composable
fun ObtalioTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    error: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    imeAction: ImeAction = ImeAction.Default,
    isPassword: Boolean = false,
    ltr: Boolean = false,
    singleLine: Boolean = true,
    enabled: Boolean = true,
) {
    // Whether the password is visible survives configuration changes through rememberSaveable. It
    // only matters when isPassword is set.
    var shown by rememberSaveable { mutableStateOf(false) }
    // With ltr set, the current style's text direction becomes left to right, so digits and Latin
    // input keep their typed order in a right-to-left layout. A label or placeholder becomes a
    // slot only when it is given. An empty error marks the field without adding a line under it,
    // and null clears both. isPassword also overrides keyboardType with the password keyboard.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = if (ltr) LocalTextStyle.current.copy(textDirection = TextDirection.Ltr) else LocalTextStyle.current,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        trailingIcon = if (isPassword) {
            {
                // The toggle's spoken name follows its state: it takes the hide string while the
                // text is visible and the show string while it is hidden.
                CircleIconButton(
                    Glyph.EYE,
                    stringResource(if (shown) R.string.field_password_hide else R.string.field_password_show),
                    { shown = !shown },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else null,
        supportingText = error?.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
        isError = error != null,
        visualTransformation = if (isPassword && !shown) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            capitalization = capitalization,
            keyboardType = if (isPassword) KeyboardType.Password else keyboardType,
            imeAction = imeAction,
        ),
        singleLine = singleLine,
        shape = RoundedCornerShape(Shapes.inner),
        colors = fieldColors(),
    )
}

/** A pill search field with the search glyph. */
@Composable
fun ObtalioSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // The search field has no label or error state and is always a single line. It shares
    // fieldColors with the text field.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        leadingIcon = { GlyphIcon(Glyph.SEARCH, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
        singleLine = true,
        shape = Shapes.pill,
        colors = fieldColors(),
    )
}

/** A country a phone number can be entered for: its ISO code and dial code ("+20"). */
data class PhoneCountryOption(val iso: String, val dialCode: String)

/**
 * A phone number field led by its country's dial code; tapping the code opens a searchable list
 * of [countries] and reports the chosen ISO code.
 */
@Composable
fun PhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    countryIso: String,
    onCountrySelect: (String) -> Unit,
    countries: List<PhoneCountryOption>,
    placeholder: String,
    error: String?,
) {
    /**
     * choosing opens the country dialog. It uses plain remember, so it is not restored after a
     * configuration change.
     */
    var choosing by remember { mutableStateOf(false) }
    /**
     * The lookup ignores case. When countryIso is not in countries, the button shows the raw code
     * without a dial code.
     */
    val country = countries.firstOrNull { it.iso.equals(countryIso, ignoreCase = true) }
    val choose = stringResource(R.string.phone_country_choose)
    /**
     * Top alignment keeps the code button in place when an error line makes the field taller below
     * it.
     */
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
        // The clip comes before clickable so that the ripple stays inside the rounded frame.
        // onClickLabel names the action for accessibility services, and the inner padding makes
        // the touch area larger than the text.
        Text(
            text = country?.let { "${it.iso.uppercase(Locale.ROOT)} ${it.dialCode}" } ?: countryIso,
            style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
            modifier = Modifier.padding(top = Spacing.sm)
                .clip(RoundedCornerShape(Shapes.inner))
                .border(Border.hairline, ObtalioTheme.colors.lineStrong, RoundedCornerShape(Shapes.inner))
                .clickable(onClickLabel = choose, role = Role.Button) { choosing = true }
                .padding(horizontal = Spacing.md, vertical = Spacing.lg),
        )
        // The field takes the rest of the row. The phone keyboard and left-to-right text keep the
        // number in typed order.
        ObtalioTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            placeholder = placeholder,
            error = error,
            keyboardType = KeyboardType.Phone,
            ltr = true,
        )
    }
    if (choosing) {
        // The query lives only while the dialog is composed, so each opening starts with an empty
        // search.
        var query by remember { mutableStateOf("") }
        // The confirm slot is empty, so choosing a row or dismissing the dialog are the only ways
        // to close it.
        AlertDialog(
            onDismissRequest = { choosing = false },
            confirmButton = {},
            title = { Text(choose) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    ObtalioSearchField(query, { query = it }, stringResource(R.string.phone_country_search))
                    // A country matches a blank query, part of its name in the default locale's
                    // language, part of its dial code, or its exact ISO code. For example, "20"
                    // matches "+20" and any other dial code containing 20. The query is trimmed
                    // before each comparison.
                    val shown = countries.filter { option ->
                        val name = Locale("", option.iso).displayCountry
                        query.isBlank() || name.contains(query.trim(), ignoreCase = true) ||
                            option.dialCode.contains(query.trim()) || option.iso.equals(query.trim(), ignoreCase = true)
                    }
                    // The list height is capped, so a long list scrolls inside the dialog. Rows
                    // are keyed by ISO code, so each code must appear only once in countries,
                    // because the lazy list rejects duplicate keys.
                    LazyColumn(Modifier.heightIn(max = COUNTRY_LIST_MAX)) {
                        items(shown, key = { it.iso }) { option ->
                            Text(
                                "${Locale("", option.iso).displayCountry}  ${option.dialCode}",
                                modifier = Modifier.fillMaxWidth()
                                    .clickable {
                                        // Choosing a row reports the ISO code and closes the
                                        // dialog. The button changes only once the caller passes
                                        // the new countryIso back in.
                                        onCountrySelect(option.iso)
                                        choosing = false
                                    }
                                    .padding(vertical = Spacing.sm),
                            )
                        }
                    }
                }
            },
        )
    }
}

/** The app's on/off switch; a null [onCheckedChange] leaves it display-only. */
@Composable
fun ObtalioSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    enabled: Boolean = true,
) {
    // Only the checked track and thumb are themed, and every other state keeps Material's default
    // colours.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedTrackColor = ObtalioTheme.colors.accentFill,
            checkedThumbColor = ObtalioTheme.colors.onAccentFill,
        ),
    )
}

/**
 * The theme choice as three segments (system, light, dark). The values passed in are what
 * [selected] is compared with and what [onSelect] reports.
 */
@Composable
fun ThemeSwitch(
    selected: String,
    onSelect: (String) -> Unit,
    system: String,
    light: String,
    dark: String,
    fillWidth: Boolean = false,
) {
    // The order system, light, dark must match the label order below. A selected value that is
    // none of the three gives an index of -1, so no segment is highlighted. If two values are
    // equal, indexOf picks the first.
    val values = listOf(system, light, dark)
    Segments(
        labels = listOf(
            stringResource(R.string.theme_system),
            stringResource(R.string.theme_light),
            stringResource(R.string.theme_dark),
        ),
        selectedIndex = values.indexOf(selected),
        onSelected = { onSelect(values[it]) },
        fill = fillWidth,
    )
}

/** One choice among a few, as a wrapping row of pills. */
@Composable
fun ChoiceChips(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // selectableGroup, together with each pill's radio-button role, lets accessibility services
    // present the chips as one set. A selected index outside the options highlights no chip.
    FlowRow(
        modifier = modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        options.forEachIndexed { index, option ->
            Pill(option, index == selected, enabled) { onSelect(index) }
        }
    }
}

/** The tab segments of a screen; [scrollable] lets them run past the screen edge. */
@Composable
fun SegmentRow(
    labels: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    scrollable: Boolean = false,
) {
    // A scrollable row turns off fill, so each segment is sized to its label instead of sharing
    // the width equally.
    Segments(
        labels = labels,
        selectedIndex = selectedIndex,
        onSelected = onSelected,
        fill = !scrollable,
        modifier = if (scrollable) Modifier.horizontalScroll(rememberScrollState()) else Modifier,
    )
}

/** Two segments; [endSelected] tells whether the second one is chosen. */
@Composable
fun TwoWaySegment(
    startLabel: String,
    endLabel: String,
    endSelected: Boolean,
    onSelect: (Boolean) -> Unit,
    fullWidth: Boolean = false,
    enabled: Boolean = true,
) {
    // Index 1 maps to true and index 0 to false, so onSelect(true) means the end segment was
    // chosen.
    Segments(
        labels = listOf(startLabel, endLabel),
        selectedIndex = if (endSelected) 1 else 0,
        onSelected = { onSelect(it == 1) },
        fill = fullWidth,
        enabled = enabled,
    )
}

/** A pill that can be chosen, used by the chip rows. */
@Composable
internal fun Pill(text: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // Selection wins over enabled, so a disabled pill that is selected still shows the accent
    // colour.
    val colors = ObtalioTheme.colors
    // The clip comes before the background and selectable so that the fill and ripple stay inside
    // the pill. The padding comes last, so it counts as part of the touch area.
    Text(
        text = text,
        color = if (selected) colors.accent else if (enabled) MaterialTheme.colorScheme.onSurface else colors.textTertiary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.clip(Shapes.pill)
            .background(if (selected) colors.accentTint else Color.Transparent)
            .border(Border.hairline, if (selected) colors.accent else colors.line, Shapes.pill)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
    )
}

/** A pill-framed row of segments; the chosen one is filled in the accent. */
@Composable
private fun Segments(
    labels: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    fill: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = ObtalioTheme.colors
    // The row may fill the width first, and then gets its frame: a clip, the hairline border,
    // group semantics, and 2 dp of inner padding. That padding sets the chosen fill in from the
    // border.
    Row(
        modifier.then(if (fill) Modifier.fillMaxWidth() else Modifier)
            .clip(Shapes.pill)
            .border(Border.hairline, colors.line, Shapes.pill)
            .selectableGroup()
            .padding(Spacing.xxs),
    ) {
        labels.forEachIndexed { index, label ->
            val chosen = index == selectedIndex
            // With fill on, each segment gets weight 1. So three segments in 300 px inside the
            // frame get 100 px each, whatever their label length. A single line keeps long labels
            // from wrapping.
            Box(
                (if (fill) Modifier.weight(1f) else Modifier)
                    .clip(Shapes.pill)
                    .background(if (chosen) colors.accentFill else Color.Transparent)
                    .selectable(selected = chosen, enabled = enabled, role = Role.Tab) { onSelected(index) }
                    .padding(horizontal = Spacing.md, vertical = Spacing.sm),
                contentAlignment = Alignment.Center,
            ) {
                // A chosen segment uses onAccentFill over the accent fill. The others use the soft
                // text colour, or the tertiary colour while disabled.
                Text(
                    label,
                    color = if (chosen) colors.onAccentFill else if (enabled) colors.textSoft else colors.textTertiary,
                    style = MaterialTheme.typography.labelLarge,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

/** The field colours: accent focus, danger errors. */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = ObtalioTheme.colors.accent,
    focusedLabelColor = ObtalioTheme.colors.accent,
    cursorColor = ObtalioTheme.colors.accent,
    unfocusedBorderColor = ObtalioTheme.colors.lineStrong,
    errorBorderColor = ObtalioTheme.colors.danger,
    errorSupportingTextColor = ObtalioTheme.colors.danger,
    errorLabelColor = ObtalioTheme.colors.danger,
)

/**
 * The maximum height of the country list before it scrolls inside the dialog.
 */
private val COUNTRY_LIST_MAX = 360.dp
