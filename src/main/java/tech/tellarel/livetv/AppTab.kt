/*
 * Three tabs the app can switch between; AppUiState.selectedTab holds which one is chosen.
 */
package tech.tellarel.livetv

enum class AppTab { Home, Browse, Settings }
