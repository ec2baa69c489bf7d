// Stand-in for the maker's registry library (net.mcbrawls.api.registry), which is not fetched:
// only the members this project calls. Entries are kept by id in registration order.
package net.mcbrawls.api.registry

import com.mojang.serialization.Codec

open class Registry<T> {
    private val entries = linkedMapOf<String, T>()

    fun register(id: String, value: T): T {
        require(entries.putIfAbsent(id, value) == null) { "Already registered: $id" }
        return value
    }

    /**
     * The id that [value] is registered under: the entry that is this very object, since equal entries may stand under several ids.
     */
    fun get(value: T): String? = entries.entries.firstOrNull { it.value === value }?.key

    fun collectEntries(): List<T> = entries.values.toList()

    /**
     * Writes an entry as its id.
     */
    val codec: Codec<T> = Codec.of({ value -> get(value) ?: throw IllegalArgumentException("Not registered: $value") }) { entries[it] }
}
