/*
 * A typed message tagged with its source. Each instance gets its own mutable HashMap of
 * parameters, filled after construction.
 */
package nl.brileto.designtest.utilities.datastructures

/**
 * A message a page broadcasts to its widgets; parameters carry the details (e.g. "error").
 */
class WidgetMessage(val type: Type, val source: String) {
    enum class Type { ONUPLOAD, UPLOAD_ERROR, UPDATE_VALUE_FROM_CALLBACK, REQUEST_FINALIZED }

    val parameters: MutableMap<String, Any?> = HashMap()
}
