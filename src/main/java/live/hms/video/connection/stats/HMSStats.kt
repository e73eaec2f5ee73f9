package live.hms.video.connection.stats

// Base type of the local and remote track stats
sealed class HMSStats {
    /**
     * Sealed, so a when over LocalStats covers exactly its subclasses.
     */
    sealed class LocalStats : HMSStats()
    sealed class RemoteStats : HMSStats()
}
