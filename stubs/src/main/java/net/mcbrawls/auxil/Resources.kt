// Stand-in for the maker's auxil library (net.mcbrawls.auxil), which is not fetched: only the
// members this project calls.
package net.mcbrawls.auxil

import java.io.File

/**
 * A classpath resource as a file, or null when there is none. A resource inside a jar is copied to a temporary file.
 */
fun resource(path: String): File? {
    val stream = Thread.currentThread().contextClassLoader.getResourceAsStream(path) ?: return null
    return File.createTempFile("resource", null).apply {
        deleteOnExit()
        stream.use { input -> outputStream().use { input.copyTo(it) } }
    }
}
