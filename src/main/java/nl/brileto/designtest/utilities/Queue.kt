/*
 * Singly linked FIFO queue: push appends at the tail, pop removes from the head, and depth counts
 * the items so size needs no walk.
 */
package nl.brileto.designtest.utilities

class Queue<T> {
    private class Item<T>(val data: T, var next: Item<T>?)

    private var head: Item<T>? = null

    private var tail: Item<T>? = null

    private var depth = 0

    fun push(item: T) {
        depth++
        val new_item = Item(item, null)
        // An empty queue has both ends null, so the first item becomes head and tail at once.
        if (tail == null) {
            head = new_item
            tail = head
        } else {
            tail?.next = new_item
            tail = new_item
        }
    }

    fun pop(): T? {
        val head = this.head
        if (head != null) {
            val result = head.data
            this.head = head.next
            depth--
            if (this.head == null) {
                tail = null
            }
            return result
        }
        // An empty queue yields null, the same value a stored null would give when T is nullable.
        return null
    }

    fun isEmpty(): Boolean = head == null

    fun size(): Int = depth

}
