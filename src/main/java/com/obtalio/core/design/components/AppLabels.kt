package com.obtalio.core.design.components

/**
 * The first of [labels] that names [packageName] visibly: not blank, and not just the package
 * name itself (what the platform gives an app without a label). Null when none does.
 */
fun visibleAppLabel(packageName: String, vararg labels: String?): String? =
    labels.firstNotNullOfOrNull { label ->
        label?.trim()?.takeIf { it.isNotEmpty() && !it.equals(packageName, ignoreCase = true) }
    }

/** The name an app row shows: the visible [label], else [unknownApp]. */
fun appRowLabel(packageName: String, label: String?, unknownApp: String): String =
    visibleAppLabel(packageName, label) ?: unknownApp
