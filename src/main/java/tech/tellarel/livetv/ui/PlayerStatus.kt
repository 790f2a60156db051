package tech.tellarel.livetv.ui

internal enum class PlayerStatus {
    /**
     * Covers both the buffering and idle player states.
     */
    Loading,
    Ready,
    Ended,
    Error,
}
