/*
 * Packs exam paper sources into a zip: local sources are read through an ETS100FileReader.Reader
 * or from a staged copy on disk, and cloud sources come from cached zip files. The collect
 * functions fill lists owned by the caller with files to export, and record a human-readable
 * reason for every item they skip. Every file's bytes go through ets100WriteStreamEntry, which
 * checks the entry name and throws if the source cannot be opened. Names are checked at two
 * levels: ets100IsSafeName for a single path segment and ets100IsSafeZipEntry for a full entry
 * path. A finished archive can then be copied into the public Downloads folder by
 * ets100PublishToDownloads.
 */
package com.alredex.fuckets100

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.alredex.fuckets100.PaperSourceExporter.CloudDirectoryFile
import com.alredex.fuckets100.PaperSourceExporter.DataIndexInfo
import com.alredex.fuckets100.PaperSourceExporter.LocalDirectoryFile
import com.alredex.fuckets100.PaperSourceExporter.LocalDirectoryInspection
import com.alredex.fuckets100.PaperSourceExporter.LocalResourceDirectory
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The check runs before each child is added, so a scan stops once 10,000 files have been
 * collected. Each recursion level that is still running hits the same check on its next child and
 * stops too.
 */
const val CLOUD_DIRECTORY_EXPORT_MAX_FILES = 10_000

fun ets100WriteLocalSources(context: Context, source: PaperSource.Local, zip: ZipOutputStream) {
    val reader = ETS100FileReader.getReader(source.mode, context)
    // toSet removes duplicate names, so each resource directory is written only once at the zip
    // root under "<name>/".
    val resourceNames = source.resourceDirectoryNames.filter(::ets100IsSafeName).toSet()
    resourceNames.forEach { name ->
        val path = "${ETS100FileReader.Path.resourceDir}/$name"
        if (reader.exists(path) && !reader.isSymbolicLink(path)) {
            ets100WriteDirectory(reader, path, "$name/", zip)
        }
    }
    // Only data index files that reference at least one chosen resource are exported. They sit at
    // the zip root, renamed if their name clashes with a resource directory.
    ets100FindRelatedDataIndexes(reader, resourceNames).forEach { dataIndex ->
        val path = "${ETS100FileReader.Path.dataDir}/${dataIndex.fileName}"
        ets100WriteStreamEntry(zip, ets100UniqueDataEntryName(dataIndex.fileName, resourceNames)) {
            reader.openInputStream(path)
        }
    }
}

/**
 * Scans only the top level of the data directory and appends regular files with archive paths like
 * "data/<name>". Nested directories and symbolic links are reported in skipped rather than
 * descended into.
 */
fun ets100CollectLocalDataFiles(
    reader: ETS100FileReader.Reader,
    sourcePath: String,
    files: MutableList<LocalDirectoryFile>,
    skipped: MutableList<String>
) {
    if (!reader.exists(sourcePath)) return
    if (reader.isSymbolicLink(sourcePath)) {
        skipped += "data/（符号链接目录，已跳过）"
        return
    }
    reader.listFiles(sourcePath).forEach { item ->
        if (!ets100IsSafeName(item.name)) {
            skipped += "data/${item.name}（非法文件名，已跳过）"
            return@forEach
        }
        val itemPath = "$sourcePath/${item.name}"
        if (reader.isSymbolicLink(itemPath)) {
            skipped += "data/${item.name}（符号链接，已跳过）"
        } else if (item.isDirectory) {
            skipped += "data/${item.name}/（非文件条目，已跳过）"
        } else {
            // A non-positive listed size falls back to asking the reader directly
            files += LocalDirectoryFile(
                itemPath,
                "data/" + item.name,
                item.size.takeIf { it > 0 } ?: reader.getFileSize(itemPath)
            )
        }
    }
}

/**
 * Each direct subdirectory becomes one resource directory. Plain files at this level are reported
 * as skipped because they are not paper directories.
 */
fun ets100CollectLocalResourceDirectories(
    reader: ETS100FileReader.Reader,
    sourcePath: String,
    directories: MutableList<LocalResourceDirectory>,
    skipped: MutableList<String>
) {
    if (!reader.exists(sourcePath)) return
    if (reader.isSymbolicLink(sourcePath)) {
        skipped += "resource/（符号链接目录，已跳过）"
        return
    }
    reader.listFiles(sourcePath).forEach { item ->
        if (!ets100IsSafeName(item.name)) {
            skipped += "resource/${item.name}（非法文件名，已跳过）"
            return@forEach
        }
        val itemPath = "$sourcePath/${item.name}"
        if (reader.isSymbolicLink(itemPath)) {
            skipped += "resource/${item.name}（符号链接，已跳过）"
        } else if (item.isDirectory) {
            directories += LocalResourceDirectory(itemPath, item.name)
        } else {
            skipped += "resource/${item.name}（非题目目录，已跳过）"
        }
    }
}

/**
 * Assumes stageDir mirrors the archive layout, with data files at their archivePath and resources
 * under "resource/<name>". The zip entries reuse those same relative paths.
 */
fun writeStagedLocalSources(stageDir: File, inspection: LocalDirectoryInspection, zip: ZipOutputStream) {
    inspection.dataFiles.forEach { file ->
        val source = File(stageDir, file.archivePath)
        ets100WriteStreamEntry(zip, file.archivePath) { FileInputStream(source) }
    }
    inspection.resourceDirectories.forEach { resource ->
        ets100WriteLocalDirectory(
            directory = File(stageDir, "resource/${resource.name}"),
            entryPath = "resource/${resource.name}/",
            zip = zip
        )
    }
}

/**
 * A null listFiles result (an unreadable directory) becomes an empty list, so it is written as an
 * empty directory entry. Sorting by name keeps the entry order the same from run to run.
 */
fun ets100WriteLocalDirectory(directory: File, entryPath: String, zip: ZipOutputStream) {
    // A symbolically linked directory writes nothing at all, not even an empty entry.
    if (Files.isSymbolicLink(directory.toPath())) return
    val children = directory.listFiles()
        ?.filter { ets100IsSafeName(it.name) }
        ?.sortedBy { it.name }
        .orEmpty()
    // Empty directories are kept as explicit directory entries
    if (children.isEmpty()) {
        zip.putNextEntry(ZipEntry(entryPath))
        zip.closeEntry()
        return
    }
    children.forEach { child ->
        if (Files.isSymbolicLink(child.toPath())) return@forEach
        val childPath = "$entryPath${child.name}"
        if (child.isDirectory) {
            ets100WriteLocalDirectory(child, "$childPath/", zip)
        } else if (child.isFile) {
            ets100WriteStreamEntry(zip, childPath) { FileInputStream(child) }
        }
    }
}

/**
 * Each distinct URL is exported at most once. It is written only if it has a non-blank name that
 * no other URL shares and its cached zip passes PaperSourceExporter.isUsableZip. Other URLs are
 * left out without an error.
 */
fun ets100WriteCloudSources(context: Context, source: PaperSource.Cloud, zip: ZipOutputStream) {
    val cacheDirectory = PaperSourceExporter.cloudCacheDirectory(context, source)
    val collisions = ets100CloudFileNameCollisions(source)
    source.contents.distinctBy { it.url }.forEach { content ->
        val fileName = PaperSourceExporter.cloudFileName(content.url)
        val cachedFile = PaperSourceExporter.cloudCachedFile(cacheDirectory, content.url, fileName)
        if (fileName.isNotBlank() && fileName !in collisions && PaperSourceExporter.isUsableZip(cachedFile)) {
            ets100WriteStreamEntry(zip, fileName) { FileInputStream(cachedFile) }
        }
    }
}

fun ets100CollectCloudDirectoryFiles(
    root: File,
    current: File,
    files: MutableList<CloudDirectoryFile>,
    skipped: MutableList<String>
) {
    // When current is the root, its relative path is empty, so the skip message uses the label
    // "cloud_homework" instead.
    val children = current.listFiles() ?: run {
        current.relativeTo(root).invariantSeparatorsPath
            .ifBlank { "cloud_homework" }
            .also { skipped += "$it/（无法读取目录）" }
        return
    }

    children.forEach { child ->
        if (files.size >= CLOUD_DIRECTORY_EXPORT_MAX_FILES) {
            skipped += "文件数量达到上限，停止继续扫描"
            return
        }
        val relativePath = child.relativeTo(root).invariantSeparatorsPath
        // canonicalFile can throw an IOException; such a child is recorded and the scan moves on
        // to the next one.
        val canonicalChild = runCatching { child.canonicalFile }
            .getOrElse {
                skipped += "$relativePath（无法解析路径）"
                return@forEach
            }
        // Links and anything resolving outside the cache root are never exported
        if (Files.isSymbolicLink(child.toPath())) {
            skipped += "$relativePath（符号链接）"
        } else if (!canonicalChild.toPath().startsWith(root.toPath())) {
            skipped += "$relativePath（超出缓存目录）"
        } else if (canonicalChild.isDirectory) {
            ets100CollectCloudDirectoryFiles(root, canonicalChild, files, skipped)
        } else if (canonicalChild.isFile && canonicalChild.canRead()) {
            files += CloudDirectoryFile(
                canonicalChild,
                "cloud_homework/" + relativePath,
                canonicalChild.length()
            )
        } else {
            skipped += "$relativePath（无法读取）"
        }
    }
}

fun ets100WriteDirectory(
    reader: ETS100FileReader.Reader,
    sourcePath: String,
    entryPath: String,
    zip: ZipOutputStream
) {
    // The emptiness check runs on the raw listing, before names are filtered.
    val children = reader.listFiles(sourcePath)
    if (children.isEmpty()) {
        zip.putNextEntry(ZipEntry(entryPath))
        zip.closeEntry()
        return
    }
    children.filter { ets100IsSafeName(it.name) }.forEach { child ->
        val childSourcePath = "$sourcePath/${child.name}"
        if (reader.isSymbolicLink(childSourcePath)) return@forEach
        val childEntryPath = "$entryPath${child.name}"
        if (child.isDirectory) {
            ets100WriteDirectory(reader, childSourcePath, "$childEntryPath/", zip)
        } else {
            // Anything that is not a directory is treated as a file. If the reader returns no
            // stream for it, the whole export fails.
            ets100WriteStreamEntry(zip, childEntryPath) { reader.openInputStream(childSourcePath) }
        }
    }
}

fun ets100WriteStreamEntry(zip: ZipOutputStream, name: String, stream: () -> InputStream?) {
    // Unsafe entry names are silently dropped
    if (!ets100IsSafeZipEntry(name)) return
    // The stream is opened before putNextEntry, so a missing source leaves no entry half-open. The
    // error then throws IllegalStateException with the entry name.
    stream()?.use { input ->
        zip.putNextEntry(ZipEntry(name))
        input.copyTo(zip)
        zip.closeEntry()
    } ?: error("无法读取源文件：$name")
}

/**
 * Unlike ets100WriteStreamEntry, this applies no name check, so callers must pass a valid entry
 * name. The text is encoded as UTF-8.
 */
fun ets100WriteTextEntry(zip: ZipOutputStream, name: String, text: String) {
    zip.putNextEntry(ZipEntry(name))
    zip.write(text.toByteArray(Charsets.UTF_8))
    zip.closeEntry()
}

/**
 * Reads every plain file in the data directory and extracts the resource names it references. A
 * file is kept only if one of those names is in resourceNames. DataIndexInfo keeps the matching
 * references apart from the rest. Files whose content cannot be read are dropped.
 */
fun ets100FindRelatedDataIndexes(reader: ETS100FileReader.Reader, resourceNames: Set<String>): List<DataIndexInfo> {
    return reader.listFiles(ETS100FileReader.Path.dataDir)
        .filter { !it.isDirectory && ets100IsSafeName(it.name) }
        .filter { !reader.isSymbolicLink("${ETS100FileReader.Path.dataDir}/${it.name}") }
        .mapNotNull { data ->
            val content = reader.readFile("${ETS100FileReader.Path.dataDir}/${data.name}") ?: return@mapNotNull null
            val references = PaperSourceExporter.extractResourceReferences(content)
            val related = references.filter { it in resourceNames }
            if (related.isEmpty()) null else DataIndexInfo(data.name, related, references.filter { it !in resourceNames })
        }
}

/**
 * Example: with resources {"abc"}, a data file "abc" becomes "data_abc", while "idx" stays "idx".
 */
fun ets100UniqueDataEntryName(name: String, resourceNames: Set<String>): String {
    return if (name in resourceNames) "data_$name" else name
}

@Throws(FileNotFoundException::class)
fun ets100PublishToDownloads(context: Context, source: File, fileName: String): Uri {
    // On API 29 and above the entry is inserted with IS_PENDING set to 1, so it stays hidden until
    // the copy finishes and the flag is cleared to 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "application/zip")
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/e助手")
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("无法创建下载文件")
        // A failed write removes the half-created download entry
        return try {
            resolver.openOutputStream(uri, "w")?.use { output ->
                FileInputStream(source).use { input -> input.copyTo(output) }
            } ?: error("无法写入下载文件")
            ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                .let { values -> resolver.update(uri, values, null, null) }
            uri
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
    }

    // Below API 29 the file is copied into the public Downloads/e助手 folder. With overwrite=false
    // the copy throws if a file of that name already exists.
    val directory = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        "e助手"
    ).apply { mkdirs() }
    val target = File(directory, fileName)
    source.copyTo(target, overwrite = false)

    // The authority "<packageName>.fileprovider" must match the FileProvider declared for this
    // app, or getUriForFile throws.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", target)
}

fun ets100CloudFileName(url: String): String {
    // Example: "a/b/paper.zip?t=1" gives "paper.zip". A trailing "/" gives "", which fails the
    // name check and comes back as an empty string.
    return url.substringAfterLast('/').substringBefore('?').takeIf(::ets100IsSafeName).orEmpty()
}

// Names that are blank or shared by different URLs cannot be exported unambiguously
fun ets100CloudFileNameCollisions(source: PaperSource.Cloud): Set<String> {
    val fileNames = source.contents.distinctBy { it.url }
        .groupBy { PaperSourceExporter.cloudFileName(it.url) }
    // Example: two different URLs that both end in "paper.zip" put "paper.zip" in the result, so
    // neither is exported.
    return fileNames.filter { (name, contents) -> name.isBlank() || contents.map { it.url }.distinct().size > 1 }.keys
}

/**
 * Accepts exactly one path segment: the name cannot be blank, cannot be "." or "..", and cannot
 * contain either kind of slash.
 */
fun ets100IsSafeName(name: String): Boolean =
    name.isNotBlank() && name != "." && name != ".." && !name.contains('/') && !name.contains('\\')

/**
 * Rejects absolute paths and any ".." segment. For example, "a/../b" and "/a" fail, while "a/..b"
 * passes.
 */
fun ets100IsSafeZipEntry(name: String): Boolean =
    name.isNotBlank() && !name.startsWith('/') && name.split('/').none { it == ".." }

fun ets100Sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    // Each of the 32 digest bytes becomes two lowercase hex digits, so the result is always 64
    // characters long.
    return digest.joinToString("") { "%02x".format(it) }
}
