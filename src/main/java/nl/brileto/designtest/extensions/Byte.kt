/*
 * Turns a byte array into lowercase hex, two digits per byte.
 */
package nl.brileto.designtest.extensions

import java.util.Formatter

fun ByteArray.byteToHex(): String {
    val formatter = Formatter()
    for (b in this) {
        formatter.format("%02x", b)
    }
    val result = formatter.toString()
    formatter.close()
    return result
}
