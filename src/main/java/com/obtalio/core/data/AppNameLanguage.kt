/*
 * Gives the app's chosen language as a language tag, and turns such a tag back into a LocaleList
 * for reading app names.
 */
package com.obtalio.core.data

import android.content.Context
import android.os.LocaleList
import com.obtalio.core.data.locale.AppLocales

/** The language app names are read in: the app's own. */
object AppNameLanguage {

    /** The chosen language's tag. */
    fun chosen(context: Context): String = AppLocales.chosen(context).toLanguageTag()

    fun locales(chosen: String): LocaleList = LocaleList.forLanguageTags(chosen)
}
