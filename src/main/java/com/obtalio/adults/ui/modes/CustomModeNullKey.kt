/*
 * Key function that returns null for whatever item it gets.
 */
package com.obtalio.adults.ui.modes

private object CustomModeNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
