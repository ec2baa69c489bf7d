// Stand-in for Mojang's DataFixerUpper RecordCodecBuilder, which no registry serves: only the
// members this project calls. A builder is one field of a record O: its map codec and its getter.
// A group of one to three fields, applied to the record's constructor, makes the record's map codec.
package com.mojang.serialization.codecs

import com.mojang.serialization.Codec
import com.mojang.serialization.MapCodec

class RecordCodecBuilder<O, A>(private val field: MapCodec<A>, private val getter: (O) -> A) {
    private fun write(value: O, map: MutableMap<String, Any?>) = field.encode(getter(value), map)
    private fun read(map: Map<String, Any?>): A = field.decode(map)

    class Instance<O> {
        fun <A1> group(f1: RecordCodecBuilder<O, A1>) = Group1(f1)

        fun <A1, A2> group(f1: RecordCodecBuilder<O, A1>, f2: RecordCodecBuilder<O, A2>) = Group2(f1, f2)

        fun <A1, A2, A3> group(f1: RecordCodecBuilder<O, A1>, f2: RecordCodecBuilder<O, A2>, f3: RecordCodecBuilder<O, A3>) =
            Group3(f1, f2, f3)
    }

    class Group1<O, A1>(private val f1: RecordCodecBuilder<O, A1>) {
        fun apply(instance: Instance<O>, constructor: (A1) -> O): MapCodec<O> =
            record(listOf(f1)) { constructor(f1.read(it)) }
    }

    class Group2<O, A1, A2>(private val f1: RecordCodecBuilder<O, A1>, private val f2: RecordCodecBuilder<O, A2>) {
        fun apply(instance: Instance<O>, constructor: (A1, A2) -> O): MapCodec<O> =
            record(listOf(f1, f2)) { constructor(f1.read(it), f2.read(it)) }
    }

    class Group3<O, A1, A2, A3>(
        private val f1: RecordCodecBuilder<O, A1>,
        private val f2: RecordCodecBuilder<O, A2>,
        private val f3: RecordCodecBuilder<O, A3>,
    ) {
        fun apply(instance: Instance<O>, constructor: (A1, A2, A3) -> O): MapCodec<O> =
            record(listOf(f1, f2, f3)) { constructor(f1.read(it), f2.read(it), f3.read(it)) }
    }

    companion object {
        fun <O> create(builder: (Instance<O>) -> MapCodec<O>): Codec<O> = mapCodec(builder).codec()

        fun <O> mapCodec(builder: (Instance<O>) -> MapCodec<O>): MapCodec<O> = builder(Instance())

        private fun <O> record(fields: List<RecordCodecBuilder<O, *>>, read: (Map<String, Any?>) -> O) = object : MapCodec<O>() {
            override fun encode(value: O, map: MutableMap<String, Any?>) = fields.forEach { it.write(value, map) }
            override fun decode(map: Map<String, Any?>): O = read(map)
        }
    }
}
