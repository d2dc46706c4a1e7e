// Stand-in for Answers' CustomEvent (analytics service): an event name with the attributes put on it.
package com.crashlytics.android.answers

class CustomEvent(val eventName: String) {
    val customAttributes = LinkedHashMap<String, String>()

    fun putCustomAttribute(key: String, value: String): CustomEvent {
        customAttributes[key] = value
        return this
    }

    override fun toString() = "$eventName $customAttributes"
}
