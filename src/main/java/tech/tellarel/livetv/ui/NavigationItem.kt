package tech.tellarel.livetv.ui

import androidx.compose.ui.graphics.vector.ImageVector
import tech.tellarel.livetv.AppTab

/**
 * Icon and label for one tab, visible only inside this file.
 */
private data class NavigationItem(
    val tab: AppTab,
    val icon: ImageVector,
    val label: String,
)
