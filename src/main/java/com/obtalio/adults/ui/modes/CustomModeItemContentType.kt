package com.obtalio.adults.ui.modes

private class CustomModeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index-to-item lookup for content type; index must be valid.
     */
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
