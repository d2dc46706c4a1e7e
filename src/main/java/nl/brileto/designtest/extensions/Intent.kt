/*
 * Passes objects between screens by storing them in the MessageBus singleton and putting only the
 * returned id into the Intent, under a fixed key for each type. Each get reads that id back,
 * defaulting to 0 when the extra is absent, and looks the object up again. A get therefore depends
 * on the bus still holding the object stored by the matching put. Only getLink substitutes a
 * value, a no-action link, when the lookup returns null.
 */
package nl.brileto.designtest.extensions

import android.content.Intent
import nl.brileto.designtest.MessageBus
import nl.brileto.designtest.structure.AuthenticationResult
import nl.brileto.designtest.structure.Link
import nl.brileto.designtest.structure.Node
import nl.brileto.designtest.structure.Page
import nl.brileto.designtest.structure.Widget

fun Intent.putParentNode(p: Node?) {
    this.putExtra("parentNode", MessageBus.get().put(p))
}

fun Intent.getParentNode(): Node? {
    val id = this.getIntExtra("parentNode", 0)
    // The cast throws ClassCastException if the id maps to an object of another type; null passes
    // through.
    return MessageBus.get().get(id) as Node?
}

fun Intent.putSomeObject(p: Any?) {
    this.putExtra("someObject", MessageBus.get().put(p))
}

fun Intent.getSomeObject(): Any? {
    val id = this.getIntExtra("someObject", 0)
    // There is no cast here, so callers must check the type themselves.
    return MessageBus.get().get(id)
}

fun Intent.putPage(p: Page) {
    this.putExtra("page", MessageBus.get().put(p))
}

fun Intent.getPage(): Page? {
    val id = this.getIntExtra("page", 0)
    return MessageBus.get().get(id) as Page?
}

fun Intent.putLink(p: Link) {
    this.putExtra("link", MessageBus.get().put(p))
}

fun Intent.getLink(): Link {
    val id = this.getIntExtra("link", 0)
    // A missing extra or an unknown id yields a no-action link instead of null, so callers always
    // get a Link.
    return (MessageBus.get().get(id) ?: Link.createNoActionLink()) as Link
}

fun Intent.putWidget(p: Widget) {
    this.putExtra("widget", MessageBus.get().put(p))
}

fun Intent.getWidget(): Widget? {
    val id = this.getIntExtra("widget", 0)
    return MessageBus.get().get(id) as Widget?
}

fun Intent.putAuthenticationResult(p: AuthenticationResult) {
    this.putExtra("authenticationResult", MessageBus.get().put(p))
}

fun Intent.getAuthenticationResult(): AuthenticationResult? {
    val id = this.getIntExtra("authenticationResult", 0)
    return MessageBus.get().get(id) as AuthenticationResult?
}
