package com.obtalio.adults.ui.lock

/**
 * The label candidates for one installed app: the class names of the app and its launcher activities,
 * and the labels read for it.
 */
class LabelCandidates(
    /** Class names; entries may be null. */
    val classNames: List<String?>,
    /**
     * Candidate labels. A [kotlin.sequences.Sequence] so reads stay lazy until
     * [ScannedAppLabel.pick] consumes them.
     */
    val labels: Sequence<CharSequence>,
)
