/*
 * Loads the backend's list of network protection entries into one observable screen state and
 * saves one entry at a time. `load` fills or refreshes the rows. `set` checks the row's lock
 * against the local clock, sends a directive body, and patches the matching row from the echoed
 * reply. Both methods run in `viewModelScope` and change the shared `_state` only through
 * `update`. `set` therefore works on rows that an earlier `load` has put in place.
 */
package com.obtalio.adults.ui.rules

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obtalio.adults.R
import com.obtalio.adults.network.AdultsApi
import com.obtalio.core.data.db.entity.FactorTermEntity
import com.obtalio.core.data.locale.AppLocales
import com.obtalio.core.engine.spi.EngineHooks
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.FactorSetBody
import com.obtalio.core.network.dto.NetworkChoiceView
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class InternetFilterViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: AdultsApi,
) : ViewModel() {

    /**
     * Every writer goes through `update`, so a coroutine that sets `toast` never overwrites
     * `choices` written by another coroutine, and the reverse.
     */
    private val _state = MutableStateFlow(InternetFilterState())
    val state: StateFlow<InternetFilterState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // Any result other than `Success` (failure, refusal or anything else `ApiCall`
            // returns) takes the `else` branch.
            when (val result = ApiCall.execute { api.network() }) {
                is ApiResult.Success -> _state.update {
                    it.copy(
                        loading = false,
                        failed = false,
                        // Duplicate wire keys collapse to the first row.
                        choices = result.value.distinctBy(NetworkChoiceView::key),
                    )
                }
                // A failure reads as an error only when nothing was shown yet;
                // a refresh failure over populated rows keeps the rows.
                else -> _state.update { it.copy(loading = false, failed = it.choices.isEmpty()) }
            }
        }
    }

    /**
     * Save one network factor: the echoed row replaces the local one; a
     * refusal shows the locked toast and reloads from the server.
     */
    fun set(choice: NetworkChoiceView, enabled: Boolean, term: BlockTerm) {
        val nowMs = EngineHooks.nowMs()
        // The lock test uses the row as last loaded, not the server's current view. `asTerm` turns
        // a `lockedUntil` that cannot be parsed into a deadline of `Long.MAX_VALUE`.
        if (choice.asTerm().isLocked(nowMs)) {
            toast(R.string.factor_locked_toast)
            return
        }
        // Switching off under a mandatory term does nothing: no toast and no request.
        if (!enabled && term.mandatory) return
        val body = FactorSetBody(
            enabled = enabled,
            mandatory = term.mandatory,
            termSeconds = term.commitSeconds,
            lifetime = term.wireLifetime,
            clientTimeMs = Instants.format(nowMs),
            authoredAtMs = Instants.format(nowMs),
        )
        viewModelScope.launch {
            when (val result = ApiCall.execute { api.setNetwork(choice.key, body) }) {
                is ApiResult.Success -> _state.update {
                    // Only the row whose key equals the echoed key is replaced. If no row matches,
                    // the list stays as it was.
                    it.copy(loading = false, failed = false, choices = it.choices.map { row ->
                        if (row.key == result.value.key) result.value else row
                    })
                }
                is ApiResult.Refused -> {
                    toast(R.string.factor_locked_toast)
                    // A failed reload keeps the current rows, because `failed` is set only when
                    // `choices` is empty.
                    load()
                }
                else -> toast(R.string.filter_save_failed)
            }
        }
    }

    /**
     * A later toast replaces one not yet dismissed.
     */
    fun dismissToast() = _state.update { it.copy(toast = null) }

    private fun toast(res: Int) = _state.update {
        // The message text is resolved at the moment the toast is raised.
        it.copy(toast = AppLocales.wrap(context).getString(res))
    }
}

/** Wire row → engine term in the one shared shape ([FactorTermEntity]). */
internal fun NetworkChoiceView.asTerm() = FactorTermEntity(
    factor = key,
    enabled = enabled,
    mandatory = mandatory,
    lifetime = lifetime,
    lockedUntilServer = lockedUntil?.let { Instants.toEpochMillisOr(it, Long.MAX_VALUE) },
)
