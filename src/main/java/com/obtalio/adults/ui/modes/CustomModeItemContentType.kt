package com.obtalio.adults.ui.modes

private class CustomModeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index-to-item lookup for content type; p1 must be valid.
     */
    override fun invoke(p1: Int): Any? = contentType(items.get(p1))
}
