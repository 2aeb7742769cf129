/*
 * Fills the screen with one of three fallback layouts, chosen by isDisconnected first, then
 * statusCode, then neither, and puts a shared Retry button under each. Being disconnected outranks
 * a status code, so while offline a server error is not shown and its auto-retry does not start.
 * Only the server-error branch calls onRetryClick by itself after SERVER_ERROR_AUTO_RETRY_MS. Only
 * the offline branch adds a button that opens the system wireless settings. Badge, Title, Body and
 * Tips each emit their text plus trailing space, so the column's spacing comes from them.
 */
package com.example.ui.components

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.ElectricBlue
import com.example.ui.theme.IceCyanBlue
import com.example.ui.theme.ObsidianBlack
import com.example.ui.theme.SignalRed
import kotlinx.coroutines.delay

/** Delay named by cloudflare_auto_retry. */
private const val SERVER_ERROR_AUTO_RETRY_MS = 15_000L

/**
 * Full-screen fallback over the WebView: the offline screen while disconnected, the server-error
 * screen when a status code is given (which retries by itself), and a plain page error otherwise.
 */
@Composable
fun OfflineAndErrorScreen(
    isDisconnected: Boolean,
    errorMessage: String?,
    statusCode: Int?,
    onRetryClick: () -> Unit
) {
    // Read during composition because the click handler below runs outside any composable scope
    // and cannot read LocalContext itself.
    val context = LocalContext.current
    // verticalScroll keeps the tips and buttons reachable on short screens, while
    // Arrangement.Center still centres the content when it fits.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ObsidianBlack)
            .verticalScroll(rememberScrollState())
            .padding(28.dp)
            .testTag("offline_error_screen"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        when {
            isDisconnected -> {
                Badge(stringResource(R.string.offline_status_badge))
                Title(stringResource(R.string.offline_title))
                Body(stringResource(R.string.offline_subtitle))
                Tips(
                    stringResource(R.string.troubleshooting_title),
                    R.string.troubleshooting_tip_1, R.string.troubleshooting_tip_2, R.string.troubleshooting_tip_3
                )
            }
            statusCode != null -> {
                // Keyed on statusCode: a new code cancels the pending wait and starts a fresh one,
                // while recomposing with the same code leaves it running. Leaving this branch, by
                // going offline or by statusCode becoming null, cancels the wait. For example, a
                // 503 shown at t=0 calls onRetryClick at t=15 s if the screen is still up.
                LaunchedEffect(statusCode) {
                    delay(SERVER_ERROR_AUTO_RETRY_MS)
                    onRetryClick()
                }
                // The status code is the format argument of the badge string, so 503 reads as
                // "Server error 503" in ScreenStatesTest.
                Badge(stringResource(R.string.cloudflare_status_badge, statusCode))
                Title(stringResource(R.string.page_error_title))
                Body(stringResource(R.string.page_error_subtitle))
                // The extra message, such as a server's reason phrase, appears under the fixed
                // subtitle only when one is given.
                errorMessage?.let { Body(it) }
                Tips(
                    stringResource(R.string.cloudflare_tip_title),
                    R.string.cloudflare_tip_1, R.string.cloudflare_tip_2, R.string.cloudflare_tip_3
                )
                Body(stringResource(R.string.cloudflare_auto_retry))
            }
            else -> {
                // Reached with no disconnect and no status code, for example a load failure that
                // carries only a message; this layout has no badge, no tips and no auto-retry.
                Title(stringResource(R.string.page_error_title))
                Body(stringResource(R.string.page_error_subtitle))
                errorMessage?.let { Body(it) }
            }
        }
        Spacer(Modifier.height(24.dp))
        // All three layouts share this button and callback, so what a retry does is decided by the
        // caller.
        Button(onClick = onRetryClick, colors = ButtonDefaults.buttonColors(containerColor = ElectricBlue)) {
            Text(stringResource(R.string.btn_retry_connection), color = Color.White)
        }
        if (isDisconnected) {
            OutlinedButton(onClick = {
                // No settings app on the device leaves the button doing nothing.
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed whether or not the context
                    // from LocalContext is an Activity.
                    context.startActivity(
                        Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (e: Exception) { }
            }) {
                Text(stringResource(R.string.btn_check_network_settings), color = IceCyanBlue)
            }
        }
    }
}

@Composable
private fun Badge(text: String) {
    // The padding is applied after the background, so the red fill surrounds the text. A 16 dp gap
    // then separates the badge from the title.
    Text(
        text = text,
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .background(SignalRed)
            .padding(horizontal = 12.dp, vertical = 4.dp)
    )
    Spacer(Modifier.height(16.dp))
}

@Composable
private fun Title(text: String) {
    Text(text, color = Color.White, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun Body(text: String) {
    Text(text, color = IceCyanBlue, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun Tips(title: String, vararg tips: Int) {
    Spacer(Modifier.height(12.dp))
    Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
    // Each argument is a string resource id resolved here and shown as a bulleted Body line in the
    // order given; with no ids, only the heading appears.
    tips.forEach { Body("• " + stringResource(it)) }
}
