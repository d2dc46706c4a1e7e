/*
 * Gives the four compound drawable positions their array index.
 */
package nl.brileto.designtest.extensions

/**
 * Index into TextView.compoundDrawables.
 */
enum class CompoundDrawableLocations(val number: Int) {
    LEFT(0), TOP(1), RIGHT(2), BOTTOM(3)
}
