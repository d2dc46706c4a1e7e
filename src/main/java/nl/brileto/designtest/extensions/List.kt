/*
 * Helpers to cap a list's length and to return null instead of -1 for a missing index.
 */
package nl.brileto.designtest.extensions

fun <E>List<E>.subSet(max: Int): List<E> =
    if (this.size >= max) {
        subList(0, max)
    } else {
        this
    }

fun <E>List<E>.indexOfNullable(match: E): Int? {
    val result = this.indexOf(match)

    return if (result == -1) {
        null
    } else {
        result
    }
}
