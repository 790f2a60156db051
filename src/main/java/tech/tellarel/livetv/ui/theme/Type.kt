package tech.tellarel.livetv.ui.theme

import androidx.compose.material3.Typography

/**
 * The Material 3 type scale, shared by the dark and light schemes in Theme.kt.
 */
val Typography = Typography()
