package nl.brileto.designtest.extensions

/** The form value of a checkbox-like field: "true" or "false". */
fun Boolean.toTrueOrFalseString(): String = if (this) "true" else "false"
