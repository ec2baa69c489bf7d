// Stand-in for the maker's codex library (net.mcbrawls.codex), which is not fetched: only the
// members this project calls. A UUID is written as its string form.
package net.mcbrawls.codex

import com.mojang.serialization.Codec
import java.util.UUID

object UuidCodecs {
    val CODEC: Codec<UUID> = Codec.of(UUID::toString) { input ->
        (input as? String)?.let { runCatching { UUID.fromString(it) }.getOrNull() }
    }
}
