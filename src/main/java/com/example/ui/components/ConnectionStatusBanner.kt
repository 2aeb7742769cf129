/*
 * Renders a one-line connectivity strip from two flags the caller owns. It shows a red offline row
 * whose Retry button calls onRetryClick, a green restored row, or nothing at all. Being offline
 * takes priority: while isConnected is false, showReconnectedBanner is ignored, so the red row is
 * the only one shown. How long the green row stays is up to the caller, since this composable only
 * reads the flag.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.CarbonBlack
import com.example.ui.theme.SignalGreen
import com.example.ui.theme.SignalRed

/**
 * Banner above the page: red with a Retry button while offline, green for a moment after the
 * connection comes back, nothing otherwise.
 */
@Composable
fun ConnectionStatusBanner(
    isConnected: Boolean,
    showReconnectedBanner: Boolean,
    onRetryClick: () -> Unit
) {
    // The when has no else branch, so a connected state with showReconnectedBanner false emits no
    // layout and takes no height.
    when {
        !isConnected -> Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(SignalRed)
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .testTag("connection_banner_offline"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the two text lines all the width the Retry button leaves, which
            // keeps the button at the row's end however long the message is.
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.connection_offline), color = Color.White, fontWeight = FontWeight.Bold)
                Text(
                    stringResource(R.string.offline_banner_message),
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            TextButton(onClick = onRetryClick) {
                Text(stringResource(R.string.btn_retry_connection), color = Color.White)
            }
        }
        // This branch is reached only while connected, so the green row can never appear together
        // with the red one.
        showReconnectedBanner -> Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(SignalGreen)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("connection_banner_online"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Title and message sit side by side with a 12 dp gap, in dark text on green rather
            // than the white used on red.
            Text(stringResource(R.string.connection_online), color = CarbonBlack, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.online_restored_banner),
                color = CarbonBlack,
                modifier = Modifier.padding(start = 12.dp)
            )
        }
    }
}
