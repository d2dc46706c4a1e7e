/*
 * Null-tolerant readers for org.json data. Each helper first checks has and isNull and returns a
 * default, null or an empty list for a missing key or a JSON null. Only then does it call an
 * org.json getter, which still throws JSONException when the value has the wrong type. The Link
 * and colour readers hand the raw value to Link and AppColor, and colours that AppColor rejects
 * are logged and dropped.
 */
package nl.brileto.designtest.extensions

import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.utilities.AlmaLog
import nl.brileto.designtest.utilities.AppColor
import org.json.JSONArray
import org.json.JSONObject

/**
 * getJSONObject throws a JSONException if any element is not an object.
 */
fun JSONArray.toList(): List<JSONObject> = (0 until this.length()).map {
    this.getJSONObject(it)
}

/**
 * Builds a new empty object on each call, so callers may fill it.
 */
fun emptyJSONObject() = JSONObject("{}")

fun JSONObject.forEachKeyValue(callback: (String, String) -> Unit) {
    for (key in keys()) {
        // Every value goes through getString, so the callback sees non-string values in their
        // string form.
        callback(key, getString(key))
    }
}

fun JSONObject.getJSONObjectArray(key: String): List<JSONObject> {
    // A missing key and a JSON null both give an empty list.
    return if (!this.has(key) or this.isNull(key)) {
        listOf()
    } else {
        // A present value that is not an array makes getJSONArray throw, and so does any element
        // that is not an object.
        val resultList = this.getJSONArray(key)
        (0 until resultList.length()).map {
            resultList.getJSONObject(it)
        }
    }
}

fun JSONObject.getOptionalInt(key: String) = if (!this.has(key) or this.isNull(key)) {
    null
} else {
    // getInt accepts numbers and numeric strings; anything else throws.
    this.getInt(key)
}

fun JSONObject.getOptionalBoolean(key: String) = if (!this.has(key) or this.isNull(key)) {
    null
} else {
    this.getBoolean(key)
}

fun JSONObject.getStringArray(key: String): List<String> = if (!this.has(key) or this.isNull(key)) {
    listOf()
} else {
    val resultList = this.getJSONArray(key)
    (0 until resultList.length()).map {
        // getString gives non-string elements in their string form.
        resultList.getString(it)
    }
}

fun JSONObject.getDoubleArray(key: String): List<Double> = if (!this.has(key) or this.isNull(key)) {
    listOf()
} else {
    val resultList = this.getJSONArray(key)
    (0 until resultList.length()).map {
        // getDouble accepts numbers and numeric strings; other elements throw.
        resultList.getDouble(it)
    }
}

/**
 * Reads a boolean, integer 1 or a truthy string as true; falls back to the default otherwise
 */
fun JSONObject.getTruthy(key: String, default: Boolean): Boolean {
    // For example, "Yes" gives true, "no" gives false, 1 gives true and 2 gives false, while a
    // nested object keeps the default.
    var result = default

    if(! this.has(key) or this.isNull(key))
        return result

    val valueToCheck = this.get(key)
    // The string is lowercased before the match, so "YES" and "Ja" count as true.
    val truthy = listOf("true", "1", "ja", "yes", "t")

    // Only an Int equal to 1 counts as true among numbers. Values of any other type leave the
    // default in place.
    when (valueToCheck) {
        is Boolean -> result = valueToCheck
        is Int -> result = valueToCheck == 1
        is String -> result = truthy.contains(valueToCheck.toLowerCase())
    }

    return result
}

fun JSONObject.getStringWithDefault(key: String, default: String, empty_is_null: Boolean = true): String {
    if(!this.has(key) or this.isNull(key)) {
        return default
    }
    // With empty_is_null set, "" is treated like a missing key and gives the default.
    if (empty_is_null and (this.getString(key) == "")) {
        return default
    }
    return this.getString(key)
}

/**
 * A present key whose value is not an object still reaches Link.apply, with null.
 */
fun JSONObject.optNullableLink(key: String): Link? = if (!this.has(key)) {
    null
} else {
    Link.apply(this.optJSONObject(key))
}

/**
 * A missing key gives a link with no action. A string value goes through applyString instead of
 * apply.
 */
fun JSONObject.optLink(key: String): Link = if (!this.has(key)) {
    Link.createNoActionLink()
} else {
    // A non-string value, including a JSON null, reaches Link.apply with null. That gives a link
    // with an empty url, which is a no-action link.
    when(this.get(key)) {
        is String -> {
            Link.applyString(this.getString(key))
        }
        else -> Link.apply(this.optJSONObject(key))
    }
}

fun JSONObject.optJSONObject(key: String): JSONObject? {
    val value = this.get(key)
    return if(value is JSONObject) {
        value
    } else {
        null
    }
}

fun JSONObject.optColor(key: String, default: AppColor) : AppColor = optColor(key) ?: default

fun JSONObject.optColor(key: String) : AppColor? {
    if(!this.has(key) or this.isNull(key)) {
        return null
    }

    val valueFromConfig = this.get(key)

    // Strings and objects go to AppColor. A parse failure is logged and gives null, so the
    // two-argument optColor falls back to its default.
    return when(valueFromConfig) {
        is String -> {
            // The literal text "null" is not a JSON null, so it is caught here and treated as no
            // color.
            if(valueFromConfig != "null") {
                try {
                    AppColor(valueFromConfig)
                } catch (ex: IllegalArgumentException) {
                    AlmaLog.e(ex)
                    null
                }
            } else {
                null
            }
        }
        is JSONObject -> {
            try {
                AppColor(valueFromConfig)
            } catch (ex: IllegalArgumentException) {
                AlmaLog.e(ex)
                null
            }
        }
        else -> {
            // Numbers, booleans and arrays are never read as colours.
            null
        }
    }
}


fun JSONObject.optIcon(key: String, default: String) : String {
    if(!this.has(key) or this.isNull(key)) {
        return default
    }

    // JSON null was handled above. getString turns other non-string values into text.
    return this.getString(key)
}
