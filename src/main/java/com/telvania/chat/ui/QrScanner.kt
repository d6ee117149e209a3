package com.telvania.chat.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** What a user id, a username or the code of an app link may hold. */
private val PLAIN_CODE = Regex("[A-Za-z0-9_.-]+")

/**
 * The search query that a scanned friend code carries: the code of a referral invite link
 * (`ysmchat://invite/<code>`, or a web link to `/invite/<code>`), or a plain user id or username.
 * Null for anything else, a group invite included.
 */
fun parseFriendQuery(value: String): String? =
    appLinkCode(value, "invite") ?: value.trim().takeIf { it.matches(PLAIN_CODE) }

/**
 * The token that a scanned group invite carries: `ysmchat://join/<token>`, or a web link to
 * `/join/<token>` as the group's invite link section shows it. Null for anything else.
 */
fun parseGroupInviteToken(value: String): String? = appLinkCode(value, "join")

/** The code of an app link of [kind]: the deep link's one segment, or the web link's segment after /kind/. */
private fun appLinkCode(value: String, kind: String): String? {
    val uri = Uri.parse(value.trim())
    val segments = uri.pathSegments
    val code = when (uri.scheme?.lowercase()) {
        "ysmchat" -> segments.singleOrNull()?.takeIf { uri.host == kind }
        "http", "https" -> segments.getOrNull(1)?.takeIf { segments.size == 2 && segments[0] == kind }
        else -> null
    }
    return code?.takeIf { it.matches(PLAIN_CODE) }
}

/** The text of the QR code in [bitmap], or null when none is found. */
internal fun decodeQrCode(bitmap: Bitmap): String? {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (error: ReaderException) {
        null
    }
}

/**
 * Takes a picture with the system camera and reads the QR code in it. [onScan] gets the code's
 * text and returns a message to show when the code is not one it takes, or null once it has moved
 * on.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QrScannerScreen(title: String, onBack: () -> Unit, onScan: (String) -> String?) {
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { picture ->
        if (picture != null) {
            val text = decodeQrCode(picture)
            message = if (text == null) "未识别到二维码，请对准二维码重新拍摄" else onScan(text)
        }
    }
    // The manifest asks for the camera, so the system camera may only be called once it is granted.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            message = "需要相机权限才能扫码"
        } else {
            try {
                camera.launch(null)
            } catch (error: ActivityNotFoundException) {
                message = "没有可用的相机"
            }
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Default.QrCodeScanner, null, Modifier.size(96.dp), tint = MaterialTheme.colorScheme.primary)
            Text("拍下二维码，识别后自动跳转", textAlign = TextAlign.Center)
            message?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
            Button(onClick = {
                message = null
                permission.launch(Manifest.permission.CAMERA)
            }) { Text("拍照扫码") }
        }
    }
}
