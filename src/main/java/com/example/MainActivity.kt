/*
 * Rewrites WebView's variations seed file before any WebView exists, then draws transparent dark
 * system bars and hosts the Compose screen. The seed is a protobuf-style record built by hand:
 * writeLengthDelimited and writeVarint append fields to one in-memory buffer, and the file is
 * written only once every field is encoded. A ConnectivityObserver and an UploadsImageCache are
 * built on each onCreate. Both go to the view model factory, and the cache also goes straight to
 * the screen.
 */
package com.example

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.network.ConnectivityObserver
import com.example.network.UploadsImageCache
import com.example.ui.BataviaViewModel
import com.example.ui.BataviaWebViewScreen
import com.example.ui.theme.MyApplicationTheme
import java.io.ByteArrayOutputStream
import java.io.File

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Write a WebView variations seed file before any WebView is created
        ensureValidWebViewVariationsSeed(applicationContext)
        
        // The dark variant keeps bar icons light over the transparent bars, which matches the
        // theme forced dark below.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )

        val connectivityObserver = ConnectivityObserver(applicationContext)
        val uploadsImageCache = UploadsImageCache(applicationContext)

        setContent {
            MyApplicationTheme(
                darkTheme = true,
                dynamicColor = false
            ) {
                // viewModel() reuses an instance already stored for this activity, so the factory
                // and the objects passed to it are used only on first creation. After a recreation
                // the screen gets the new cache, while the view model keeps the first one.
                val viewModel: BataviaViewModel = viewModel(
                    factory = BataviaViewModel.Factory(
                        connectivityObserver = connectivityObserver,
                        uploadsImageCache = uploadsImageCache
                    )
                )

                BataviaWebViewScreen(
                    viewModel = viewModel,
                    uploadsImageCache = uploadsImageCache,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }

    /**
     * Every exception is swallowed, so a directory or write failure leaves WebView with whatever
     * seed it already had and the activity still starts.
     */
    private fun ensureValidWebViewVariationsSeed(context: Context) {
        try {
            val webviewDir = context.getDir("webview", Context.MODE_PRIVATE)
            val activeFile = File(webviewDir, "variations_seed")
            val tempFile = File(webviewDir, "variations_seed_new")

            // Removes any leftover replacement file so that no pending seed sits beside the active
            // one written below.
            if (tempFile.exists()) {
                tempFile.delete()
            }

            val baos = ByteArrayOutputStream()

            // field 1 (length-delimited)
            val seedStr = "MEUCIQDKs8w9X2vL1pQ8rT4nM6jB0cZ5yF3gH7wK9aE2dR1sA=="
            // For field 1 the tag is (1 << 3) | 2 = 10, followed by the string's byte length and
            // its UTF-8 bytes.
            writeLengthDelimited(baos, 1, seedStr.toByteArray(Charsets.UTF_8))

            // field 2: country (length-delimited)
            writeLengthDelimited(baos, 2, "ID".toByteArray(Charsets.UTF_8))

            // field 3: date (length-delimited)
            writeLengthDelimited(baos, 3, "Tue, 27 Oct 2026 08:00:00 GMT".toByteArray(Charsets.UTF_8))

            // field 4 (varint): tag (4 << 3) | 0 = 32, value 0
            writeVarint(baos, 32L)
            writeVarint(baos, 0L)

            // field 5: nested message holding field 1 = "1"
            writeLengthDelimited(baos, 5, byteArrayOf(10, 1, 49))

            // field 6 (varint): tag (6 << 3) | 0 = 48, value = current time in milliseconds
            writeVarint(baos, 48L)
            // A present-day millisecond count needs about 41 bits, so it encodes as six 7-bit
            // groups.
            writeVarint(baos, System.currentTimeMillis())

            // writeBytes replaces the whole file, so an existing seed is overwritten rather than
            // appended to.
            activeFile.writeBytes(baos.toByteArray())
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Emits base-128 groups with the lowest seven bits first, setting the high bit on every byte
     * but the last. For example, 300 becomes 0xAC 0x02. Because ushr shifts in zeros, a negative
     * value ends after ten bytes.
     */
    private fun writeVarint(out: ByteArrayOutputStream, value: Long) {
        var v = value
        while ((v and 0x7FL.inv()) != 0L) {
            out.write(((v and 0x7FL) or 0x80L).toInt())
            v = v ushr 7
        }
        out.write((v and 0x7FL).toInt())
    }

    /**
     * Wire type 2 in the low three bits marks a length-delimited field. For example, field 2 with
     * "ID" writes 18, 2, 'I', 'D'.
     */
    private fun writeLengthDelimited(out: ByteArrayOutputStream, fieldNumber: Int, bytes: ByteArray) {
        val tag = (fieldNumber shl 3) or 2
        writeVarint(out, tag.toLong())
        writeVarint(out, bytes.size.toLong())
        out.write(bytes)
    }
}
