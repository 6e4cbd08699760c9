package com.obtalio.adults.ui.modes

private class CustomModeItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns an item-based key into an index lookup; p1 must index items.
     */
    override fun invoke(p1: Int): Any? = key(items.get(p1))
}
