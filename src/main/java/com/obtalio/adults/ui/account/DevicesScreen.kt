/*
 * Shows the account's linked devices and the coverage each one holds. On first composition it
 * starts the device load and an account refresh. The device state then picks one of three views:
 * the list once devices are present, an error with retry if loading failed, or a loading block
 * otherwise. Each row gets its label and icon from the device kind, and a coverage line whose
 * dates are formatted in the account's zone.
 */
package com.obtalio.adults.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.core.design.R as CoreR
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.EmptyState
import com.obtalio.core.design.components.GroupedList
import com.obtalio.core.design.components.GroupedRow
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.LoadingBlock
import com.obtalio.core.design.components.ObtalioTopBar
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.AccountDeviceDto

/**
 * The account's linked-device roster: each device and the coverage it holds.
 */
@Composable
fun DevicesScreen(
    onBack: () -> Unit,
    viewModel: DevicesViewModel = hiltViewModel(),
    account: AccountViewModel = hiltViewModel(),
) {
    // Lifecycle-aware collection pauses while the screen is below the started state, and each new
    // state recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val accountState by account.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so load and refresh run once when the screen enters composition, not on every
    // recomposition, and they run one after the other in the same coroutine.
    LaunchedEffect(Unit) {
        viewModel.load()
        account.refresh()
    }

    Column(Modifier.fillMaxSize()) {
        ObtalioTopBar(title = stringResource(R.string.devices_title), onBack = onBack)
        val data = state.devices
        // Branch order matters: loaded data is shown even if loadFailed is also set, and the
        // loading block is the fallback when neither holds.
        when {
            data != null -> Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Spacing.gutter)
                    .padding(top = Spacing.md, bottom = Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // Each device becomes a row lambda, and accountState.zone is read on each
                // recomposition, so dates pick up the zone once the account refresh delivers it.
                GroupedList(
                    rows = data.devices.map { device -> { DeviceRow(device, accountState.zone) } },
                )
                // The account email fills the format argument of devices_add_hint.
                Text(
                    text = stringResource(R.string.devices_add_hint, data.email),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Retry calls load again, and this branch stays visible until data arrives.
            state.loadFailed -> EmptyState(
                title = stringResource(R.string.devices_load_failed),
                icon = Glyph.ALERT,
                actionLabel = stringResource(CoreR.string.referral_retry),
                onAction = viewModel::load,
            )
            else -> Box(Modifier.fillMaxSize()) { LoadingBlock() }
        }
    }
}

@Composable
private fun DeviceRow(device: AccountDeviceDto, zone: String) {
    // Any kind other than "pc" is shown as a phone.
    val pc = device.kind == KIND_PC
    val fallbackName = stringResource(if (pc) R.string.devices_pc else R.string.devices_phone)
    val name = buildString {
        append(device.name ?: fallbackName)
        // The current device gets a suffix, e.g. a device named "Work" becomes "Work · " plus the
        // devices_this_one string.
        if (device.current) { append(" · "); append(stringResource(R.string.devices_this_one)) }
    }
    GroupedRow(
        label = name,
        glyph = if (pc) Glyph.LAPTOP else Glyph.PHONE,
        content = {
            val tone = if (device.state == STATE_ACTIVE) ObtalioTheme.colors.accent
            else MaterialTheme.colorScheme.onSurfaceVariant
            Text(coverageLine(device, zone), color = tone, style = MaterialTheme.typography.bodySmall)
        },
    )
}

@Composable
private fun coverageLine(device: AccountDeviceDto, zone: String): String {
    // The result can be null, and it is checked before use, so an active device with no usable
    // expiry never reaches the date formatter.
    val expires = Instants.toEpochMillis(device.expiresAt)
    // Lifetime is checked first and overrides state, while an active device without an expiry, or
    // any unrecognised state, falls through to the none string.
    return when {
        device.lifetime -> stringResource(R.string.devices_lifetime)
        device.state == STATE_ACTIVE && expires != null -> stringResource(
            R.string.devices_active_until,
            UiFormats.date(expires, zone),
        )
        device.state == STATE_EXPIRED -> stringResource(R.string.devices_expired)
        else -> stringResource(R.string.devices_none)
    }
}

// Device wire values.
private const val KIND_PC = "pc"
private const val STATE_ACTIVE = "active"
private const val STATE_EXPIRED = "expired"
