package tech.tellarel.livetv.ui

internal enum class PlayerStatus {
    /**
     * Buffering, or a new source that has not reported a state yet.
     */
    Loading,
    Ready,
    Ended,
    Error,
}
