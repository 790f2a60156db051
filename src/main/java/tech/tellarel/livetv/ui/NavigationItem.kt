/*
 * Renders the app's bottom navigation bar from a fixed list that pairs each AppTab with an icon
 * and a text label. The caller owns which tab is selected and passes a callback. The bar only
 * highlights the matching item and reports clicks, keeping no selection state of its own.
 */
package tech.tellarel.livetv.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import tech.tellarel.livetv.AppTab

private data class NavigationItem(
    val tab: AppTab,
    val icon: ImageVector,
    val label: String,
)

/**
 * The order here is the left-to-right order of items in the bar. A tab missing from this list gets
 * no item and can never be highlighted.
 */
private val navigationItems = listOf(
    NavigationItem(AppTab.Home, Icons.Default.Home, "Home"),
    NavigationItem(AppTab.Browse, Icons.Default.Explore, "Browse"),
    NavigationItem(AppTab.Settings, Icons.Default.Settings, "Settings"),
)

/**
 * The bottom bar: one item for each tab, the selected tab highlighted.
 */
@Composable
internal fun TellarelNavigationBar(selected: AppTab, onSelect: (AppTab) -> Unit) {
    NavigationBar {
        navigationItems.forEach { item ->
            NavigationBarItem(
                selected = item.tab == selected,
                onClick = { onSelect(item.tab) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) },
            )
        }
    }
}
