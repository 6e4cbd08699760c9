package com.obtalio.adults.ui.modes

private class CustomModeItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns an item-based key into an index lookup; index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items.get(index))
}
