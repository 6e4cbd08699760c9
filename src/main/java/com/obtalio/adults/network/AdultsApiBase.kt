package com.obtalio.adults.network

/** العنوان الأساسي لواجهة البرمجة. */
object AdultsApiBase {
    /**
     * The trailing slash is required so relative AdultsApi paths append after "v1/" rather than
     * replacing it.
     */
    const val URL: String = "https://service.example/sys/api/v1/"
}
