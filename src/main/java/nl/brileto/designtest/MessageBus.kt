/*
 * Process-wide registry that hands out increasing Int handles for objects.
 */
package nl.brileto.designtest

/**
 * Hands objects to other screens inside this process: put gives an Int handle that fits in an
 * Intent or Bundle, get(handle) gives the object back. Handles start at 1, so a missing extra
 * (read as 0) gives null.
 */
class MessageBus private constructor() {
    private val objects = HashMap<Int, Any?>()
    /**
     * The first put returns 1 and the next returns 2. Entries are not removed by get, so a handle
     * can be read again.
     */
    private var next = 1

    @Synchronized
    fun put(obj: Any?): Int {
        val id = next++
        objects[id] = obj
        return id
    }

    /**
     * get does not remove the entry, and an unknown handle gives null.
     */
    @Synchronized
    fun get(id: Int): Any? = objects[id]

    companion object {
        private val instance = MessageBus()

        /**
         * Returns the single shared instance; the constructor is private.
         */
        fun get(): MessageBus = instance
    }
}
