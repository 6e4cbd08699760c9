package com.obtalio.adults.ui.modes

import com.obtalio.adults.modes.ModeKind

/** The mode whose tone is being picked, with its optional name. */
internal data class ToneTarget(
    val kind: ModeKind,
    val name: String?,
) : java.io.Serializable
