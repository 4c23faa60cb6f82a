/*
 * Shows a donation page with two QR-code cards and lets a long press on either image save it to
 * the shared Pictures gallery. DonateScreen measures the available width and lays the cards out
 * side by side or stacked. Each DonateQrCard draws its title and image and sends a long press to
 * saveDonateImage. That function writes the decoded resource as a PNG: below Android Q it writes a
 * file directly after a storage-permission check, and on Q and above it goes through MediaStore.
 * Every outcome, success or failure, ends in a Toast.
 */
package com.alredex.fuckets100.feature.settings

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alredex.fuckets100.R
import com.alredex.fuckets100.core.designsystem.ExpressiveScaffold
import com.alredex.fuckets100.core.designsystem.TonalCard
import com.alredex.fuckets100.core.designsystem.TopBarBackButton
import com.alredex.fuckets100.core.designsystem.expressiveTopAppBarColors
import java.io.File
import java.io.FileOutputStream

/**
 * Entry composable for the page; onBack is wired only to the top bar's back button.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun DonateScreen(onBack: () -> Unit) {
    // The scaffold's nestedScroll modifier feeds scroll events to this behavior, so the large top
    // bar collapses as content scrolls and stays collapsed until scrolling reverses.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    ExpressiveScaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeFlexibleTopAppBar(
                title = { Text("捐赠支持") },
                navigationIcon = { TopBarBackButton(onBack = onBack) },
                windowInsets = WindowInsets.safeDrawing.only(
                    WindowInsetsSides.Top + WindowInsetsSides.Horizontal,
                ),
                colors = expressiveTopAppBarColors(),
                scrollBehavior = scrollBehavior,
            )
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        contentWindowInsets = WindowInsets.safeDrawing.only(
            WindowInsetsSides.Top + WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom,
        ),
    ) { paddingValues ->
        BoxWithConstraints(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
            contentAlignment = Alignment.TopCenter,
        ) {
            val cardSpacing = 24.dp
            // The cards sit side by side only when the measured width is at least 680dp.
            val isWideLayout = maxWidth >= 680.dp
            // Example: at maxWidth 800dp the row below holds min(800 - 48, 960) = 752dp, so the wide
            // width is (752 - 24) / 2 = 364dp per card; at 360dp the narrow branch gives
            // min(360, 420) = 360dp.
            val qrCardWidth =
                if (isWideLayout) {
                    (minOf(maxWidth - 48.dp, 960.dp) - cardSpacing) / 2
                } else {
                    minOf(maxWidth, 420.dp)
                }

            // The 960dp cap keeps the cards from spreading apart on very wide screens, and
            // Arrangement.Center centres them within that width.
            Row(
                modifier =
                    Modifier
                        .padding(horizontal = 24.dp, vertical = 16.dp)
                        .widthIn(max = 960.dp)
                        .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both branches build the same two cards in the same order; only the container and
                // the spacer axis differ.
                if (isWideLayout) {
                    DonateQrCard(
                        title = "微信",
                        imageRes = R.drawable.wechat,
                        modifier = Modifier.width(qrCardWidth),
                    )
                    Spacer(Modifier.width(cardSpacing))
                    DonateQrCard(
                        title = "支付宝",
                        imageRes = R.drawable.alipay,
                        modifier = Modifier.width(qrCardWidth),
                    )
                } else {
                    // In the narrow layout the cards stack vertically with a 16dp gap, each
                    // centred horizontally.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        DonateQrCard(
                            title = "微信",
                            imageRes = R.drawable.wechat,
                            modifier = Modifier.width(qrCardWidth),
                        )
                        Spacer(Modifier.height(16.dp))
                        DonateQrCard(
                            title = "支付宝",
                            imageRes = R.drawable.alipay,
                            modifier = Modifier.width(qrCardWidth),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Card with a bold title above a square QR image; the caller's modifier sets the card width.
 */
@Composable
private fun DonateQrCard(
    title: String,
    imageRes: Int,
    modifier: Modifier = Modifier,
) {
    // The context is read here, during composition, so the long-press callback can pass it to
    // saveDonateImage later.
    val context = LocalContext.current
    TonalCard(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(10.dp))
            // fillMaxWidth, a 240dp size cap and aspectRatio(1f) keep the image square and at most
            // 240x240dp, even when the card is wider. Keying pointerInput on imageRes restarts the
            // gesture detector if a different image is shown.
            Image(
                painter = painterResource(imageRes),
                contentDescription = "$title 捐赠码",
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .sizeIn(maxWidth = 240.dp, maxHeight = 240.dp)
                        .aspectRatio(1f)
                        .heightIn(max = 240.dp)
                        .pointerInput(imageRes) {
                            // Long press saves the QR code to the gallery
                            detectTapGestures(
                                onLongPress = {
                                    saveDonateImage(context, title, imageRes)
                                },
                            )
                        },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Runs on every long press, and each call repeats the permission check and the full save.
 */
private fun saveDonateImage(context: Context, title: String, imageRes: Int) {
    // Any exception thrown inside is caught, including those from error() and check(), and its
    // message is shown by onFailure.
    runCatching {
        // The legacy permission is checked only below Q, because the MediaStore branch does not
        // need it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // A permission dialog can appear only when the context is an Activity; the Toast is
            // shown either way.
            if (context is Activity) {
                ActivityCompat.requestPermissions(
                    context,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    4201,
                )
            }
            Toast.makeText(context, "请允许存储权限后再次长按图片", Toast.LENGTH_LONG).show()
            // The block returns early and normally, so neither the success Toast nor onFailure
            // runs; the user must long-press again once permission is granted.
            return@runCatching
        }

        // decodeResource returns null when the resource can't be decoded as a bitmap, and error()
        // turns that into a failure with a message.
        val bitmap = BitmapFactory.decodeResource(context.resources, imageRes)
            ?: error("无法读取图片")
        // Example: the title 微信 gives e助手_微信_捐赠码.png, so each card saves to a fixed name and
        // saving again targets the same name.
        val fileName = "e助手_${title}_捐赠码.png"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val targetDirectory = File(picturesDirectory, "e助手")
            // The result of mkdirs is not checked; if the folder can't be created, the
            // FileOutputStream below throws and the save fails.
            targetDirectory.mkdirs()
            val targetFile = File(targetDirectory, fileName)
            // FileOutputStream truncates an existing file with the same name, and use closes the
            // stream even if compress fails.
            FileOutputStream(targetFile).use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
            }
            // The scan asks the media database to index the new file so it appears in gallery
            // apps; no completion callback is given.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(targetFile.absolutePath),
                arrayOf("image/png"),
                null,
            )
        } else {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/e助手")
                // IS_PENDING = 1 keeps the new entry hidden from other apps until the bytes are
                // written and the flag is cleared below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("无法创建图片文件")
            try {
                // use returns Unit here, so the elvis error fires only when openOutputStream
                // itself returns null.
                resolver.openOutputStream(imageUri, "w")?.use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                } ?: error("无法写入图片")
                // Clearing IS_PENDING makes the finished image visible; it must run after the
                // stream is closed.
                resolver.update(
                    imageUri,
                    ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                    null,
                    null,
                )
            } catch (exception: Exception) {
                // Deleting the row removes the half-written entry, and rethrowing lets onFailure
                // still report the error.
                resolver.delete(imageUri, null, null)
                throw exception
            }
        }
        // Reached only after either branch finishes writing, never after the permission early
        // return.
        Toast.makeText(context, "已保存到图片/e助手", Toast.LENGTH_SHORT).show()
    }.onFailure { throwable ->
        Toast.makeText(context, "保存图片失败: ${throwable.message}", Toast.LENGTH_LONG).show()
    }
}
