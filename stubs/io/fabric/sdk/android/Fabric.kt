// Stand-in for Fabric (a crash-reporting service that can't be reached here): it keeps the kits it is
// given and sends nothing.
package io.fabric.sdk.android

import android.content.Context

open class Kit

class Fabric private constructor(val kits: List<Kit>) {
    class Builder(val context: Context) {
        private val kits = ArrayList<Kit>()
        fun kits(vararg kit: Kit): Builder = apply { kits.addAll(kit) }
        fun build() = Fabric(kits)
    }

    companion object {
        /**
         * Starts no kit, while the real call initialises every kit it is given.
         */
        @JvmStatic
        fun with(fabric: Fabric): Fabric = fabric
    }
}
