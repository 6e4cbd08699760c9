package com.obtalio.adults.ui.rules

object UninstallOffer {
    /**
     * Never offers uninstall for this app itself, system apps or packages not installed.
     */
    fun canOffer(
        packageName: String,
        selfPackage: String,
        installed: Boolean,
        systemApp: Boolean,
    ): Boolean = installed && !systemApp && packageName != selfPackage

    /** The status code, followed by the trimmed [message] when it is not blank. */
    fun failureText(status: Int, message: String?): String =
        if (message.isNullOrBlank()) "$status" else "$status: ${message.trim()}"
}
