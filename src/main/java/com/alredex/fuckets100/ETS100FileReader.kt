/*
 * Reads the ETS100 directory, whose root is a setting. Paths are relative to that root, such as
 * "data/<index>" and "resource/<name>/content.json".
 */
package com.alredex.fuckets100

import android.content.Context
import java.io.File
import java.io.InputStream
import java.nio.file.Files

/**
 * Mode has one value, FILE, and getReader builds the same Reader from the root setting for it, so
 * each caller reads the directory named in settings.
 */
object ETS100FileReader {
    enum class Mode { FILE }

    object Path {
        const val dataDir = "data"
        const val resourceDir = "resource"
    }

    data class Item(val name: String, val isDirectory: Boolean, val size: Long)

    fun getReader(mode: Mode, context: Context): Reader = Reader(AppSettings.ets100Root(context))

    class Reader(val root: File) {
        private fun file(path: String) = File(root, path)

        fun exists(path: String): Boolean = file(path).exists()

        fun isSymbolicLink(path: String): Boolean = Files.isSymbolicLink(file(path).toPath())

        /**
         * Entries come back sorted by name. A missing path, or a path that is a plain file, gives
         * an empty list, because listFiles() returns null in those cases.
         */
        fun listFiles(path: String): List<Item> =
            file(path).listFiles().orEmpty().sortedBy { it.name }.map { Item(it.name, it.isDirectory, it.length()) }

        fun getFileSize(path: String): Long = file(path).length()

        /**
         * Returns null unless the path is a regular file, so a directory and a missing path both
         * read as absent. The caller closes the stream.
         */
        fun openInputStream(path: String): InputStream? = file(path).takeIf { it.isFile }?.inputStream()

        /**
         * Decodes the whole file as UTF-8 and closes the stream. The result is null whenever
         * openInputStream gives null.
         */
        fun readFile(path: String): String? = openInputStream(path)?.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
