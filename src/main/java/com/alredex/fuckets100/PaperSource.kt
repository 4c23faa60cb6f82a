/*
 * Where a paper was read from: resource directories of the local ETS100 directory, or homework
 * zips downloaded into the cloud cache.
 */
package com.alredex.fuckets100

sealed interface PaperSource {
    data class Local(val mode: ETS100FileReader.Mode, val resourceDirectoryNames: List<String>) : PaperSource

    data class Cloud(val contents: List<Content>) : PaperSource

    data class Content(val url: String)
}
