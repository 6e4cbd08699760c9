package com.obtalio.adults.ui.rules

import com.obtalio.adults.sync.RulePatchEnvelope
import com.obtalio.core.data.db.entity.RuleEntity
import com.obtalio.core.network.dto.AppRuleCreate
import com.obtalio.core.network.dto.SiteRuleCreate

/**
 * An edit of an existing rule, produced by [RuleEdits]: the optimistic replacement row, the create
 * command it falls back to, and the patch addressed to the stored rule's id.
 */
data class RuleEdit(
    val updated: RuleEntity,
    val createKind: String,
    val createBody: CreateBody,
    val patch: RulePatchEnvelope,
) {
    /**
     * The variant picks which create DTO the fallback sends; because it is sealed, a when over it
     * needs no else branch.
     */
    sealed interface CreateBody {
        data class App(val body: AppRuleCreate) : CreateBody
        data class Site(val body: SiteRuleCreate) : CreateBody
    }
}
