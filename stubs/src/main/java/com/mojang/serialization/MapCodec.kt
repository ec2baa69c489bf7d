// Stand-in for Mojang's DataFixerUpper MapCodec, which no registry serves: only the members this
// project calls. A map codec writes a value as fields of a map and reads it back from them.
package com.mojang.serialization

import com.mojang.serialization.codecs.RecordCodecBuilder

abstract class MapCodec<A> {
    abstract fun encode(value: A, map: MutableMap<String, Any?>)
    abstract fun decode(map: Map<String, Any?>): A

    /**
     * Decodes to [value] where this codec fails.
     */
    fun orElse(value: A): MapCodec<A> {
        val codec = this
        return object : MapCodec<A>() {
            override fun encode(value: A, map: MutableMap<String, Any?>) = codec.encode(value, map)

            override fun decode(map: Map<String, Any?>): A = try {
                codec.decode(map)
            } catch (_: IllegalArgumentException) {
                value
            }
        }
    }

    fun <O> forGetter(getter: (O) -> A): RecordCodecBuilder<O, A> = RecordCodecBuilder(this, getter)

    fun codec(): Codec<A> = Codec.of({ value -> mutableMapOf<String, Any?>().also { encode(value, it) } }) { decode(asMap(it)) }

    companion object {
        fun asMap(input: Any?): Map<String, Any?> {
            val map = input as? Map<*, *> ?: throw IllegalArgumentException("Not a map: $input")
            return map.entries.associate { (key, value) ->
                (key as? String ?: throw IllegalArgumentException("Key is not a string: $key")) to value
            }
        }
    }
}
