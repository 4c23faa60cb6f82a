/*
 * Parses papers and their answers. A paper is one content.json: in a resource directory of the
 * local ETS100 directory, or at the root of a cloud homework zip.
 * {"title": "...", "sections": [{"title": "...", "category": "topic", "type_name": "...",
 *   "questions": [{"order": 1, "answers": ["..."]}]}]}
 */
package com.alredex.fuckets100

import android.content.Context
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

object ETS100AnswerReader {
    const val CONTENT_FILE = "content.json"

    data class Paper(val title: String, val sections: List<Section>, val source: PaperSource)

    data class Section(val title: String, val category: String, val typeName: String, val questions: List<Question>)

    data class Question(val order: Int, val answerList: List<String>)

    // Answers may carry HTML line breaks, tags and spaces; they become plain lines.
    fun cleanAnswerText(detail: String): String =
        detail.replace(Regex("(?i)<br\\s*/?>|</p>"), "\n")
            .replace(Regex("<[^>]*>"), "")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")

    fun parsePaper(content: String, source: PaperSource): Paper {
        val json = JSONObject(content)
        val sections = json.getJSONArray("sections").objects().map { section ->
            Section(
                section.optString("title"),
                section.optString("category"),
                section.optString("type_name"),
                section.optJSONArray("questions")?.objects().orEmpty().map { question ->
                    val answers = question.optJSONArray("answers") ?: JSONArray()
                    Question(question.getInt("order"), List(answers.length()) { answers.getString(it) })
                },
            )
        }
        return Paper(json.getString("title"), sections, source)
    }

    // One paper per resource directory that holds a parsable content.json.
    fun readLocal(context: Context, mode: ETS100FileReader.Mode): List<Paper> {
        val reader = ETS100FileReader.getReader(mode, context)
        return reader.listFiles(ETS100FileReader.Path.resourceDir).filter { it.isDirectory }.mapNotNull { item ->
            val content = reader.readFile("${ETS100FileReader.Path.resourceDir}/${item.name}/$CONTENT_FILE")
            content?.let { runCatching { parsePaper(it, PaperSource.Local(mode, listOf(item.name))) }.getOrNull() }
        }
    }

    // One paper per downloaded cloud zip; zips that are missing or cannot be parsed are left out.
    fun readCloud(context: Context, source: PaperSource.Cloud): List<Paper> {
        val directory = PaperSourceExporter.cloudCacheDirectory(context, source)
        return source.contents.mapNotNull { content ->
            val file = PaperSourceExporter.cloudCachedFile(directory, content.url, PaperSourceExporter.cloudFileName(content.url))
            if (!PaperSourceExporter.isUsableZip(file)) return@mapNotNull null
            runCatching {
                ZipFile(file).use { zip ->
                    val text = zip.getInputStream(zip.getEntry(CONTENT_FILE)).use { it.readBytes().toString(Charsets.UTF_8) }
                    parsePaper(text, PaperSource.Cloud(listOf(content)))
                }
            }.getOrNull()
        }
    }

    private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
}
