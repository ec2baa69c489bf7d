// Stand-in for the maker's codex library (net.mcbrawls.codex), which is not fetched: only the
// members this project calls. A set is written as a list of its encoded elements.
package net.mcbrawls.codex

import com.mojang.serialization.Codec

object SetCodec {
    fun <T> setOf(codec: Codec<T>): Codec<Set<T>> = Codec.of({ set -> set.map(codec::encode) }) { input ->
        (input as? List<*>)?.map(codec::decode)?.toSet()
    }
}
