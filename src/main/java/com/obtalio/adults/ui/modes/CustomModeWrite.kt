/*
 * Groups what a custom-mode save needs: the database row, an optional daily window, commit
 * seconds, term, stamp and create body.
 */
package com.obtalio.adults.ui.modes

import com.obtalio.adults.data.ModeTermEntity
import com.obtalio.core.data.db.entity.CustomModeEntity
import com.obtalio.core.engine.mode.DailyWindow

data class CustomModeWrite(val window: DailyWindow?, val commitSeconds: Long?, val stamp: String?,
                           val term: ModeTermEntity?, val row: CustomModeEntity, val createBody: String)
