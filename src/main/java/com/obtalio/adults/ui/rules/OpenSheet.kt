package com.obtalio.adults.ui.rules

import com.obtalio.adults.ui.model.AppUi
import com.obtalio.adults.ui.model.RuleUi
import com.obtalio.core.data.db.entity.FactorTermEntity
import com.obtalio.core.network.dto.NetworkChoiceView

/** The bottom sheet currently on screen; only one can be open at a time. */
internal sealed interface OpenSheet {
    /**
     * The state when no sheet is on screen. Because the interface is sealed, a when over OpenSheet
     * must cover None as well as every sheet. Each other case carries the data its sheet needs, so
     * opening a sheet replaces the whole value.
     */
    data object None : OpenSheet

    /** Actions for an app, with its rule if it has one. */
    data class Action(
        val app: AppUi, val rule: RuleUi?,
    ) : OpenSheet

    /** A network choice being shown. */
    data class Network(val choice: NetworkChoiceView) : OpenSheet

    /** A factor term being shown. */
    data class Factor(val term: FactorTermEntity) : OpenSheet

    /** A daily limit being set or edited. */
    data class Limit(
        val app: AppUi,
        val existing: RuleUi?,
    ) : OpenSheet

    /** A block being set for an app. */
    data class BlockApp(val app: AppUi) : OpenSheet

    /** A block being set for several packages at once. */
    data class BlockMany(val packages: List<String>) : OpenSheet

    /** A locked rule. */
    data class Locked(val rule: RuleUi) : OpenSheet

    /** A block already in place being edited. */
    data class EditBlock(
        val app: AppUi,
        val rule: RuleUi,
    ) : OpenSheet

    /** A refusal shown for an app. */
    data class Refused(val app: AppUi) : OpenSheet

    /** Confirmation before uninstalling an app. */
    data class ConfirmUninstall(val app: AppUi) : OpenSheet

    /** Adding a site to block. */
    data object AddSite : OpenSheet

    /** Adding an app by its package name. */
    data object AddPackage : OpenSheet
}
