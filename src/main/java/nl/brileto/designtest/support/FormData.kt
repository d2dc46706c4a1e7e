/*
 * Holds request parameters as an insertion-ordered map. Callers build it with put or putAll and
 * read it back as a list of entries or as a copied map.
 */
package nl.brileto.designtest.support

/**
 * Ordered name/value pairs of a request. Putting a name that is already present replaces its
 * value in place, so the order is the order in which names were first put.
 */
class FormData {
    class Entry(val name: String, val value: String)

    private val entries = LinkedHashMap<String, String>()

    fun put(name: String, value: String) {
        entries[name] = value
    }

    fun putAll(other: FormData) {
        // Names already present here take the other's value but keep their position.
        entries.putAll(other.entries)
    }

    operator fun get(name: String): String? = entries[name]

    fun toList(): List<Entry> = entries.map { Entry(it.key, it.value) }

    fun toMap(): Map<String, String> = LinkedHashMap(entries)

    override fun toString(): String = entries.toString()
}
