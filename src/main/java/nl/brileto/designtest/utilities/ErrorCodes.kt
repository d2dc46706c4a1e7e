/*
 * Formats the code for appending to a message, so code 2 prints as (E2).
 */
package nl.brileto.designtest.utilities

/**
 * A code appended to a generic error text, so a report tells which branch failed:
 * 1 = no answer body, 2 = an answer that is not JSON.
 */
class ErrorCodes(val code: Int) {
    override fun toString(): String = "(E$code)"
}
