package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Dark palette of the panel: near-black surfaces with electric and icy blue accents.
val ObsidianBlack = Color(0xFF04070D)
val CarbonBlack = Color(0xFF0E131C)
val MidnightBlueSurface = Color(0xFF16223A)
val ElectricBlue = Color(0xFF2F7BFF)
val IceCyanBlue = Color(0xFF7FE7FF)
val SignalRed = Color(0xFFFF5A6A)
val SignalGreen = Color(0xFF3DDC97)
