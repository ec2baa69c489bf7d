// Stand-in for Mojang's DataFixerUpper Codec, which no registry serves: only the members this
// project calls. A codec turns a value into plain data (maps, lists, strings, numbers, booleans)
// and back; decode throws IllegalArgumentException on input it cannot read.
package com.mojang.serialization

interface Codec<A> {
    fun encode(value: A): Any?
    fun decode(input: Any?): A

    fun fieldOf(name: String): MapCodec<A> = object : MapCodec<A>() {
        override fun encode(value: A, map: MutableMap<String, Any?>) {
            map[name] = this@Codec.encode(value)
        }

        override fun decode(map: Map<String, Any?>): A {
            require(name in map) { "Missing field: $name" }
            return this@Codec.decode(map[name])
        }
    }

    fun optionalFieldOf(name: String, default: A): MapCodec<A> = object : MapCodec<A>() {
        override fun encode(value: A, map: MutableMap<String, Any?>) {
            map[name] = this@Codec.encode(value)
        }

        override fun decode(map: Map<String, Any?>): A =
            if (name in map) this@Codec.decode(map[name]) else default
    }

    /**
     * A codec for values whose type is written under [typeKey] by this codec,
     * and whose other fields are written by the map codec of that type.
     */
    fun <E> dispatch(typeKey: String, type: (E) -> A, codec: (A) -> MapCodec<out E>): Codec<E> = object : Codec<E> {
        override fun encode(value: E): Any? {
            val valueType = type(value)
            val map = mutableMapOf(typeKey to this@Codec.encode(valueType))
            @Suppress("UNCHECKED_CAST")
            (codec(valueType) as MapCodec<E>).encode(value, map)
            return map
        }

        override fun decode(input: Any?): E {
            val map = MapCodec.asMap(input)
            return codec(this@Codec.decode(map[typeKey])).decode(map)
        }
    }

    companion object {
        val BOOL: Codec<Boolean> = of({ it }) { it as? Boolean }

        fun intRange(min: Int, max: Int): Codec<Int> = of({ it }) { input ->
            (input as? Number)?.toInt()?.takeIf { it in min..max && it.toDouble() == input.toDouble() }
        }

        /**
         * A map whose keys are written as strings by [keyCodec].
         */
        fun <K, V> unboundedMap(keyCodec: Codec<K>, valueCodec: Codec<V>): Codec<Map<K, V>> = of({ value ->
            value.entries.associate { (key, entry) ->
                (keyCodec.encode(key) as? String ?: throw IllegalArgumentException("Key is not a string: $key")) to valueCodec.encode(entry)
            }
        }) { input ->
            MapCodec.asMap(input).entries.associate { (key, entry) -> keyCodec.decode(key) to valueCodec.decode(entry) }
        }

        /**
         * A codec from two functions; [decoder] gives null for input it cannot read.
         */
        fun <A> of(encoder: (A) -> Any?, decoder: (Any?) -> A?): Codec<A> = object : Codec<A> {
            override fun encode(value: A): Any? = encoder(value)
            override fun decode(input: Any?): A = decoder(input) ?: throw IllegalArgumentException("Cannot decode: $input")
        }
    }
}
