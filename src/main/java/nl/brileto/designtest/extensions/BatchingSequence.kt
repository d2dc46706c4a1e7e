/*
 * Splits source lazily into lists of batchSize with chunked; each iterator call walks source anew.
 */
package nl.brileto.designtest.extensions

/**
 * The elements of source in lists of batchSize; the last list holds the rest.
 */
class BatchingSequence<T>(private val source: Sequence<T>, private val batchSize: Int) : Sequence<List<T>> {
    override fun iterator(): Iterator<List<T>> = source.chunked(batchSize).iterator()
}
