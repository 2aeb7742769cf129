/*
 * Draws a splash screen whose only input is a progress percentage. The caller advances it by
 * recomposing with new values and removes it when loading ends. The value is clamped once, and
 * that one number feeds the bar, the percentage text and the loading or ready line, so all three
 * always match. Nothing here animates or closes by itself.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.ElectricBlue
import com.example.ui.theme.IceCyanBlue
import com.example.ui.theme.MidnightBlueSurface
import com.example.ui.theme.ObsidianBlack

/**
 * Full-screen overlay shown while the app loads: logo, brand, a progress bar with its percentage
 * (0..100) and a status line that turns to "ready" at 100.
 */
@Composable
fun SplashLoadingOverlay(progress: Int) {
    // Clamping bounds out-of-range input. For example, -5 shows 0% with an empty bar, and 130
    // shows 100% with the ready text.
    val shown = progress.coerceIn(0, 100)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ObsidianBlack)
            .testTag("splash_overlay"),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The launcher icon serves as the logo at 96 dp, with a content description from
            // resources for accessibility.
            Image(
                painter = painterResource(R.mipmap.ic_launcher),
                contentDescription = stringResource(R.string.logo_content_desc),
                modifier = Modifier.size(96.dp)
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = stringResource(R.string.brand_title),
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                text = stringResource(R.string.brand_subtitle),
                color = IceCyanBlue,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(28.dp))
            // shown / 100f maps 0..100 onto the 0f..1f range the indicator takes, so 12 gives
            // 0.12f. The bar spans 70% of the column's width.
            LinearProgressIndicator(
                progress = { shown / 100f },
                modifier = Modifier
                    .fillMaxWidth(0.7f)
                    .height(4.dp)
                    .testTag("splash_progress"),
                color = ElectricBlue,
                trackColor = MidnightBlueSurface
            )
            Spacer(Modifier.height(10.dp))
            // The percentage is plain interpolated text, which is what tests match, such as "12%"
            // at start and "90%" later.
            Text(text = "$shown%", color = Color.White, style = MaterialTheme.typography.labelLarge)
            // Only exactly 100 switches to the ready text; 99 still shows the loading status.
            Text(
                text = stringResource(
                    if (shown < 100) R.string.splash_loading_status else R.string.splash_loading_ready
                ),
                color = IceCyanBlue,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(24.dp))
            // White at 70% alpha dims the badge relative to the brand text above it.
            Text(
                text = stringResource(R.string.splash_security_badge),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
