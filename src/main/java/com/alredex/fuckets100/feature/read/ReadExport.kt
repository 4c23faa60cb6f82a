/*
 * Turns an answer paper into a shareable form. The exported version is a PNG image drawn with
 * StaticLayout, saved to the media store and offered through a share chooser. The text version is
 * a plain string from formatPaperAsText. Both skip the same sections and build each question line
 * with questionText. The image is produced in two passes: the first measures the total height, and
 * the second draws into a bitmap of exactly that height.
 */
package com.alredex.fuckets100.feature.read

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.widget.Toast

import com.alredex.fuckets100.ETS100AnswerReader
import com.alredex.fuckets100.FeAccountManager

/**
 * 将文章导出分享为图片
 *
 * 使用 StaticLayout 绘制文字，按段落分排版，手动计算总高度
 */
fun exportPaperAsImage(
  context: Context,
  paper: ETS100AnswerReader.Paper,
  accountManager: FeAccountManager,
) {
  // The feature check returns an allowed flag and an optional message. When it is denied, the
  // function shows that message or a fallback, and returns before any bitmap is allocated.
  val (allowed, msg) = accountManager.isFeatureAvailable("answer_share")
  if (!allowed) {
    Toast.makeText(context, msg ?: "答案分享功能当前不可用", Toast.LENGTH_SHORT).show()
    return
  }
  try {
    val width = 1080
    val padding = 60
    val spacing = 16f
    val titleSize = 48f
    val sectionSize = 36f
    val questionSize = 30f
    val footerSize = 24f
    // With a width of 1080 and 60 padding on each side, every text block wraps at 960 px.
    val contentWidth = width - padding * 2

    val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      textSize = titleSize
      typeface = Typeface.DEFAULT_BOLD
      color = Color.parseColor("#333333")
    }
    val sectionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      textSize = sectionSize
      typeface = Typeface.DEFAULT_BOLD
      color = Color.parseColor("#007AFF")
    }
    val questionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      textSize = questionSize
      color = Color.parseColor("#333333")
    }
    val footerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      textSize = footerSize
      color = Color.parseColor("#999999")
    }

    // The bitmap must be created at its final size before anything is drawn. This pass therefore
    // sums block heights using the same width, spacing and paints as the drawing pass below.
    var totalHeight = padding.toFloat()
    totalHeight += measureTextHeight(contentWidth, spacing, paper.title, titlePaint) + 32
    for (section in paper.sections) {
      // Empty sections and sections with category "read_chapter" are skipped. The drawing loop and
      // formatPaperAsText repeat this test, so any change to it must be made in all three places.
      if (section.questions.isEmpty() || section.category == "read_chapter") continue
      totalHeight += measureTextHeight(contentWidth, spacing, section.title, sectionPaint) + spacing
      for (q in section.questions) {
        val isTopic = section.category == "topic"
        val text = questionText(q, isTopic)
        totalHeight += measureTextHeight(contentWidth, spacing, "Q${q.order}. $text", questionPaint) + spacing
      }
      totalHeight += 32
    }
    val footerText = FE_SHARE_SIGNATURE
    totalHeight += measureTextHeight(contentWidth, spacing, footerText, footerPaint) + padding

    // The toInt() call truncates the fractional part of the summed height.
    val bmp = Bitmap.createBitmap(width, totalHeight.toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(Color.WHITE)

    // The drawing pass advances y by each block's measured height plus the same gaps that were
    // added during measuring.
    var y = padding.toFloat()
    y += drawTextLayout(contentWidth, spacing, canvas, padding, y, paper.title, titlePaint, Layout.Alignment.ALIGN_CENTER)
    y += 32

    for (section in paper.sections) {
      if (section.questions.isEmpty() || section.category == "read_chapter") continue
      y += drawTextLayout(contentWidth, spacing, canvas, padding, y, section.title, sectionPaint)
      y += spacing

      for (q in section.questions) {
        val isTopic = section.category == "topic"
        val text = questionText(q, isTopic)
        val line = "Q${q.order}. $text"
        y += drawTextLayout(contentWidth, spacing, canvas, padding, y, line, questionPaint)
        y += spacing
      }
      y += 32
    }

    y += drawTextLayout(contentWidth, spacing, canvas, padding, y, footerText, footerPaint, Layout.Alignment.ALIGN_CENTER)

    // The millisecond timestamp gives each export a distinct display name.
    val fileName = "Fe_Answer_${System.currentTimeMillis()}.png"
    val resolver = context.contentResolver
    val contentValues = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
      put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
      // The image goes under Pictures/e助手, which is the folder named in the success toast.
      put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/e助手")
    }

    // The insert call returns null when no row could be created. In that case the bitmap is
    // released before the early return.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
    if (uri == null) {
      bmp.recycle()
      Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show()
      return
    }
    // The use block closes the output stream after the PNG is written. The quality value of 100
    // has no effect on PNG output.
    resolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    bmp.recycle()

    Toast.makeText(context, "已保存到图片/e助手", Toast.LENGTH_SHORT).show()

    val shareIntent = Intent(Intent.ACTION_SEND).apply {
      type = "image/png"
      putExtra(Intent.EXTRA_STREAM, uri)
      // The grant flags let the chosen app open the content URI that is passed in EXTRA_STREAM.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      putExtra(Intent.EXTRA_TEXT, paper.title)
    }
    try {
      context.startActivity(Intent.createChooser(shareIntent, "导出图片"))
    } catch (_: ActivityNotFoundException) {
      Toast.makeText(context, "没有可用的分享应用", Toast.LENGTH_SHORT).show()
    }
  } catch (e: Exception) {
    Log.e("ExportImage", "Export failed", e)
    Toast.makeText(context, "导出失败", Toast.LENGTH_SHORT).show()
  }
}

private fun measureTextHeight(width: Int, spacing: Float, text: String, paint: TextPaint): Float {
  // The layout is built only to read its height. setLineSpacing(spacing, 1.0f) adds spacing px to
  // every line, so a three-line block is 48 px taller than it would be unspaced.
  val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
    .setLineSpacing(spacing, 1.0f)
    .build()
  return layout.height.toFloat()
}

// Draws the text at (x, startY) and returns the height it takes
private fun drawTextLayout(
  width: Int, spacing: Float, canvas: Canvas, x: Int, startY: Float,
  text: String, paint: TextPaint, align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
): Float {
  val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
    .setAlignment(align)
    .setLineSpacing(spacing, 1.0f)
    .build()
  // StaticLayout draws at the origin. Translating inside save and restore puts it at (x, startY)
  // and leaves the canvas untransformed for the next call.
  canvas.save()
  canvas.translate(x.toFloat(), startY)
  layout.draw(canvas)
  canvas.restore()
  return layout.height.toFloat()
}

private fun questionText(q: ETS100AnswerReader.Question, isTopic: Boolean): String {
  // For topic sections only the first answer is kept, and its trimmed non-blank lines are joined
  // with spaces. Otherwise the first two answers are kept, each one collapsed the same way onto
  // its own line. For example, answers "a\n b" and "c" give "a b\nc".
  val parts = q.answerList.take(if (isTopic) 1 else 2).map { detail ->
    ETS100AnswerReader.cleanAnswerText(detail).lines().map { it.trim() }.filter { it.isNotEmpty() }
  }
  return if (isTopic) parts.flatten().joinToString(" ")
  else parts.joinToString("\n") { it.joinToString(" ") }
}

fun formatPaperAsText(paper: ETS100AnswerReader.Paper): String = buildString {
  appendLine(paper.title).appendLine()
  for (section in paper.sections) {
    if (section.questions.isEmpty() || section.category == "read_chapter") continue
    appendLine(section.title).appendLine()
    // Unlike the image export, this version also treats a section as a topic section when its
    // typeName contains "转述".
    val isTopic = section.typeName.contains("转述") || section.category == "topic"
    for (q in section.questions) {
      val text = questionText(q, isTopic)
      append("Q").append(q.order).append(". ")
      // A question with no answer text still gets its "Q<order>. " line.
      if (text.isNotEmpty()) appendLine(text) else appendLine()
    }
    appendLine()
  }
  appendLine(FE_SHARE_SIGNATURE)
}.trimEnd()

/**
 * The same signature is used as the image footer and as the last line of the text export.
 */
private const val FE_SHARE_SIGNATURE = "e助手守护你的答案喵~"
