package nl.brileto.designtest.extensions

/**
 * Splits a sequence into batches of list with the provided batch size
 *
 * @param n  Maximum size of a batch
 * @return Sequence of lists of maximum size n containing all of the elements of the original sequence
 */
fun <T> Sequence<T>.batch(n: Int): Sequence<List<T>> {
    return BatchingSequence(this, n)
}
