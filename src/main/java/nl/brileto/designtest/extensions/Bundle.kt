/*
 * Bundle helpers that read loosely typed booleans and pass objects between screens by reference.
 * Each put stores the object in MessageBus and writes only the returned int key, and each get
 * reads that key, or 0 when it is absent, and looks the object up.
 */
package nl.brileto.designtest.extensions

import android.os.Bundle
import nl.brileto.designtest.MessageBus
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Page
import nl.brileto.designtest.utilities.AlmaLog

/**
 * Strings match "true" or "false" in any case. Any other string, any other type and a missing key
 * return default.
 */
fun Bundle.getBoolFromString(key: String, default: Boolean): Boolean {
    val rawbool = get(key)
    var bool = default
    if (rawbool != null) {
        if (rawbool is String) {
            if (rawbool.toLowerCase() == "true") {
                bool = true
            } else if (rawbool.toLowerCase() == "false") {
                bool = false
            }
        } else if (rawbool is Boolean) {
            bool = rawbool
        }
    }
    return bool
}

fun Bundle.putParentNode(p: Node?) = putInt("parentNode", MessageBus.get().put(p))
fun Bundle.getParentNode(): Node? = MessageBus.get().get(getInt("parentNode", 0)) as Node?

fun Bundle.putPage(p: Page) = putInt("page", MessageBus.get().put(p))
fun Bundle.getPage(): Page? = MessageBus.get().get(getInt("page", 0)) as Page?

fun Bundle.putLink(p: Link) = putInt("link", MessageBus.get().put(p))
/**
 * A stored String is parsed with Link.applyString. Any other type is logged and gives null.
 */
fun Bundle.getLink(): Link? = when (val link = MessageBus.get().get(getInt("link", 0))) {
    is Link -> link
    is String -> Link.applyString(link)
    null -> null
    else -> {
        AlmaLog.e(Exception("Linktype is wrong"))
        null
    }
}
