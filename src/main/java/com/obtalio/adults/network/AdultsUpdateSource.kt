package com.obtalio.adults.network

/** موقع التحديث الذاتي — منفصل عن واجهة البرمجة (موقع ثابت لا واجهة). */
object AdultsUpdateSource {
    /**
     * No trailing slash here, because MANIFEST_URL appends a path that starts with "/".
     */
    const val BASE_URL = "https://service.example"
    const val MANIFEST_URL = BASE_URL + "/download/apps.json"
}
