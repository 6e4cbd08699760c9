package com.obtalio.adults.network

import com.obtalio.core.network.ApiProduct

/** منتج واجهة الأهل: بادئة مسارات الجهاز والعنوان الأساسي. */
object AdultsApiProduct : ApiProduct {
    /**
     * This must match the prefix every AdultsApi path starts with, including its trailing slash.
     */
    override val devicePrefix: String = "adults/device/"
    override val baseUrl: String get() = AdultsApiBase.URL
}
