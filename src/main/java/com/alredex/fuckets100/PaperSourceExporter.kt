/*
 * Inspects and exports paper sources as zips published to Downloads/e助手: the whole cloud cache,
 * the whole local ETS100 directory, or the sources of one paper. Work runs on the IO dispatcher.
 */
package com.alredex.fuckets100

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PaperSourceExporter {
    /**
     * 150 × 1024 × 1024 = 157,286,400 bytes. Export is refused only when the summed file sizes
     * exceed this, so a total of exactly this size still passes.
     */
    const val CLOUD_DIRECTORY_EXPORT_MAX_BYTES = 150L * 1024 * 1024
    /**
     * The paper count is compared with '>', so 10 parsed papers still allow export and 11 block
     * it.
     */
    const val CLOUD_DIRECTORY_EXPORT_MAX_PARSED_PAPERS = 10

    data class CloudDirectoryFile(val file: File, val archivePath: String, val size: Long)

    data class DataIndexInfo(val fileName: String, val related: List<String>, val others: List<String>)

    data class LocalDirectoryFile(val path: String, val archivePath: String, val size: Long)

    data class LocalResourceDirectory(val path: String, val name: String)

    data class LocalDirectoryInspection(
        val dataFiles: List<LocalDirectoryFile>,
        val resourceDirectories: List<LocalResourceDirectory>,
        val skipped: List<String>,
    )

    /**
     * canExport is the combined decision. The other flags and counts record each input that fed
     * it.
     */
    data class CloudDirectoryInspection(
        val canExport: Boolean,
        val isEmpty: Boolean,
        val isDownloadInProgress: Boolean,
        val hasTooManyFiles: Boolean,
        val hasTooManyParsedPapers: Boolean,
        val parsedPaperCount: Int,
        val exceedsSizeLimit: Boolean,
        val files: List<CloudDirectoryFile>,
    )

    data class LocalDirectoryExportResult(val fileName: String, val uri: Uri)

    /**
     * Every cloud source maps to the same cloud_homework folder under the app's cache directory,
     * which the system may clear.
     */
    fun cloudCacheDirectory(context: Context, source: PaperSource.Cloud? = null): File =
        File(context.cacheDir, "cloud_homework")

    fun cloudFileName(url: String): String = ets100CloudFileName(url)

    // Each URL keeps its own folder, so equal file names from different URLs do not clash.
    fun cloudCachedFile(directory: File, url: String, name: String): File =
        File(File(directory, ets100Sha256(url)), name)

    /**
     * A file counts as downloaded only if it exists, is non-empty and opens as a zip with at least
     * one entry. Any exception while opening gives false, so downloadCloudHomework fetches such a
     * file again and readCloud leaves it out.
     */
    fun isUsableZip(file: File): Boolean =
        file.isFile && file.length() > 0 && runCatching { ZipFile(file).use { it.size() > 0 } }.getOrDefault(false)

    // A data index is JSON naming the resource directories that it uses: {"resources": ["a", "b"]}.
    fun extractResourceReferences(content: String): List<String> = runCatching {
        // Any parse failure, such as a missing "resources" array, yields an empty list. Names
        // rejected by ets100IsSafeName are dropped and repeats removed, so ["a","a","b"] gives
        // ["a","b"].
        val resources = JSONObject(content).getJSONArray("resources")
        List(resources.length()) { resources.getString(it) }.filter(::ets100IsSafeName).distinct()
    }.getOrDefault(emptyList())

    suspend fun inspectCloudDirectoryExport(
        context: Context,
        papers: List<ETS100AnswerReader.Paper>,
        isDownloadInProgress: Boolean,
    ): CloudDirectoryInspection = withContext(Dispatchers.IO) {
        val root = cloudCacheDirectory(context)
        val files = mutableListOf<CloudDirectoryFile>()
        // The walk runs only when the cache folder exists. Otherwise files stays empty, isEmpty is
        // true and canExport is false.
        if (root.isDirectory) ets100CollectCloudDirectoryFiles(root, root, files, mutableListOf())
        // This check uses '>=', while the paper and size limits use '>', so reaching the file
        // limit itself already blocks export.
        val hasTooManyFiles = files.size >= CLOUD_DIRECTORY_EXPORT_MAX_FILES
        val hasTooManyParsedPapers = papers.size > CLOUD_DIRECTORY_EXPORT_MAX_PARSED_PAPERS
        val exceedsSizeLimit = files.sumOf { it.size } > CLOUD_DIRECTORY_EXPORT_MAX_BYTES
        // Export needs at least one file, no download running and none of the three limits hit.
        // For example, three 60 MiB files sum to 180 MiB, which is over the limit and blocks it.
        CloudDirectoryInspection(
            canExport = files.isNotEmpty() && !isDownloadInProgress && !hasTooManyFiles &&
                !hasTooManyParsedPapers && !exceedsSizeLimit,
            isEmpty = files.isEmpty(),
            isDownloadInProgress = isDownloadInProgress,
            hasTooManyFiles = hasTooManyFiles,
            hasTooManyParsedPapers = hasTooManyParsedPapers,
            parsedPaperCount = papers.size,
            exceedsSizeLimit = exceedsSizeLimit,
            files = files,
        )
    }

    /**
     * Writes the file list captured by the inspection rather than scanning again, so files added
     * after inspecting are not included.
     */
    suspend fun exportCloudDirectory(context: Context, inspection: CloudDirectoryInspection) =
        publishZip(context, "e助手_云端缓存") { zip ->
            inspection.files.forEach { file -> ets100WriteStreamEntry(zip, file.archivePath) { file.file.inputStream() } }
        }

    suspend fun inspectLocalDirectory(context: Context, mode: ETS100FileReader.Mode): LocalDirectoryInspection =
        withContext(Dispatchers.IO) {
            val reader = ETS100FileReader.getReader(mode, context)
            val data = ETS100FileReader.Path.dataDir
            val resource = ETS100FileReader.Path.resourceDir
            // Throws IllegalStateException with a message naming the root when neither the data
            // nor the resource directory exists.
            check(reader.exists(data) || reader.exists(resource)) { "未找到本地目录：${reader.root}" }
            val dataFiles = mutableListOf<LocalDirectoryFile>()
            val directories = mutableListOf<LocalResourceDirectory>()
            val skipped = mutableListOf<String>()
            ets100CollectLocalDataFiles(reader, data, dataFiles, skipped)
            ets100CollectLocalResourceDirectories(reader, resource, directories, skipped)
            // A root that exists but yields no data files and no resource directories also fails,
            // with its own message.
            check(dataFiles.isNotEmpty() || directories.isNotEmpty()) { "本地目录中没有可导出的文件" }
            LocalDirectoryInspection(dataFiles, directories, skipped)
        }

    // The ETS100 root already has the archive layout, so it is the staged directory. The mapping
    // entry names the resources each data index uses; the structure entry lists parsable papers.
    suspend fun exportLocalDirectory(
        context: Context,
        mode: ETS100FileReader.Mode,
        inspection: LocalDirectoryInspection,
    ) = publishZip(context, "e助手_本地目录") { zip ->
        val reader = ETS100FileReader.getReader(mode, context)
        // The staged sources are written first, then file_mapping.txt and paper_structure.txt, so
        // the two text entries come after the copied files in the archive.
        writeStagedLocalSources(reader.root, inspection, zip)
        val names = inspection.resourceDirectories.map { it.name }.toSet()
        // One line per related data index, such as "data/3 -> a, b" followed by "（缺失：c）" when that
        // index's others list holds c. The suffix appears only when others is non-empty.
        val mapping = ets100FindRelatedDataIndexes(reader, names).joinToString("\n") { index ->
            "data/${index.fileName} -> ${index.related.joinToString(", ")}" +
                if (index.others.isEmpty()) "" else "（缺失：${index.others.joinToString(", ")}）"
        }
        ets100WriteTextEntry(zip, "file_mapping.txt", mapping)
        // Rereads and parses every local paper instead of using the inspection, so papers whose
        // content.json fails to parse are absent. The cast holds because readLocal builds only
        // Local sources.
        val structure = ETS100AnswerReader.readLocal(context, mode).joinToString("\n\n") { paper ->
            val source = paper.source as PaperSource.Local
            "resource/${source.resourceDirectoryNames.joinToString()}: ${paper.title}\n" +
                paper.sections.joinToString("\n") { "  ${it.title} [${it.category}/${it.typeName}] ${it.questions.size} 题" }
        }
        ets100WriteTextEntry(zip, "paper_structure.txt", structure)
    }

    // One paper's sources: its resource directories with their data indexes, or its cloud zips.
    suspend fun exportPaperSources(context: Context, paper: ETS100AnswerReader.Paper) =
        publishZip(context, "e助手_试卷源文件") { zip ->
            when (val source = paper.source) {
                is PaperSource.Local -> ets100WriteLocalSources(context, source, zip)
                is PaperSource.Cloud -> ets100WriteCloudSources(context, source, zip)
            }
        }

    private suspend fun publishZip(
        context: Context,
        prefix: String,
        write: (ZipOutputStream) -> Unit,
    ): LocalDirectoryExportResult = withContext(Dispatchers.IO) {
        // Names take the form prefix_<milliseconds>.zip, so repeated exports get distinct names.
        val fileName = "${prefix}_${System.currentTimeMillis()}.zip"
        val temp = File(context.cacheDir, "export_$fileName")
        try {
            // use() closes the zip stream, which finishes the archive, before the temp file is
            // published.
            ZipOutputStream(temp.outputStream()).use(write)
            LocalDirectoryExportResult(fileName, ets100PublishToDownloads(context, temp, fileName))
        } finally {
            // The temp archive is deleted whether publishing succeeds or throws.
            temp.delete()
        }
    }
}
