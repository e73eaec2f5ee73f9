/*
 * Keeps the SDK's in-memory room state: peers, tracks, track metadata, role configs, layout,
 * feature flags and the local peer. Peers, tracks and metadata are stored wrapped with the time
 * they were stored. Track info arrives separately from the track object through addTrackInfo,
 * which records the owning peer id so that getPeerByTrackId can later resolve a track to its peer.
 * Nearly every method is @Synchronized on the store, and the collections are themselves
 * synchronized or concurrent. initLocalPeer sets the local peer id that requireLocalPeerId depends
 * on, and clear returns every field to empty or null.
 */
package live.hms.video.delegate

import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import live.hms.video.features.FeatureFlags
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HMSPeerModel
import live.hms.video.sdk.models.HmsPeer
import live.hms.video.sdk.models.LocalPeer
import live.hms.video.sdk.models.PreviewRequest
import live.hms.video.sdk.models.RemotePeer
import live.hms.video.sdk.models.EventMessage.PeerJoin
import live.hms.video.sdk.models.EventMessage.Track
import live.hms.video.sdk.models.roles.Layout
import live.hms.video.sdk.models.roles.RoleChangeRequest
import live.hms.video.sdk.models.roles.PermissionsParams
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.AuthTokenUtils

/**
 * The peer and track maps can be injected through the constructor; by default peers uses a
 * synchronized HashMap and tracks uses a ConcurrentHashMap, both keyed by id.
 */
internal class SdkStore(
    private val peers: MutableMap<String, PeerTimePair> = Collections.synchronizedMap(HashMap<String, PeerTimePair>()),
    private val tracks: ConcurrentHashMap<String, TrackTimePair> = ConcurrentHashMap<String, TrackTimePair>(),
) {

    /**
     * Role config of the local peer, returned by getConfig; it is null until setLocalConfig runs
     * and again after clear.
     */
    private var localConfig: RoleChangeRequest? = null

    /**
     * setConfigs replaces this whole map; it does not merge.
     */
    private var configs: Map<String, RoleChangeRequest> = mapOf()

    /**
     * Filled by addTrackInfo and emptied only by clear; removeTrack does not touch it.
     */
    private val trackIds = Collections.synchronizedSet(HashSet<String>())

    /**
     * Set only through addPeer with setLocal true; hasLocalPeer and requireLocalPeerId read this,
     * not localPeer.
     */
    private var localPeerId: String? = null

    /**
     * Held apart from localPeerId, so the id can be set while this is still null, which
     * initLocalPeer handles.
     */
    private var localPeer: LocalPeer? = null

    private var layout: Layout? = null

    private var featureFlags: FeatureFlags? = null

    private val trackMetadata = Collections.synchronizedMap(HashMap<String, TrackMetadataPair>())

    /**
     * removeTrack drops the entry here, while the matching trackMetadata entry stays.
     */
    private val trackPeerIds = Collections.synchronizedMap(HashMap<String, String>()) // trackId (key), peerId

    @Synchronized
    fun clear() {
        HMSLogger.d("SDKStore", "clear: START ⏰")
        // Every field is reset inside one synchronized call, so other synchronized readers never
        // see a half-cleared store.
        localConfig = null
        configs = emptyMap()
        trackPeerIds.clear()
        trackIds.clear()
        trackMetadata.clear()
        tracks.clear()
        peers.clear()
        clearFlags(false)
        localPeerId = null
        localPeer = null
        layout = null
        featureFlags = null
        HMSLogger.d("SDKStore", "clear: DONE ✅")
    }

    @Synchronized
    fun clearFlags(force: Boolean) {}

    /**
     * A null list keeps the previous flags. Duplicate flag names collapse in the set.
     */
    fun setFeatureFlags(flags: List<String>?) {
        if (flags != null) {
            this.featureFlags = FeatureFlags(flags.toSet())
        }
    }

    /**
     * Registers the local peer from the preview config. If a local peer id is already set,
     * only creates the LocalPeer when it is still missing.
     */
    @Synchronized
    fun initLocalPeer(config: PreviewRequest) {
        // With no local id, the peer is built from the token and stored as local; with an id but
        // no LocalPeer, only the LocalPeer is created; with both, nothing changes.
        if (hasLocalPeer().not()) {
            // The token payload supplies the user id, role name and room id.
            val payload = AuthTokenUtils.getJwtPayload(config.token)
            val localPeer = HmsPeer(
                payload.userId, config.name, RoleChangeRequest(
                    name = payload.role, publishParams = null, subscribeParams = null,
                    permission = PermissionsParams(), priority = 0
                ),
                userData = config.userData
            ).also { addPeer(it, true) }

            // The LocalPeer gets a reference to this store.
            this.localPeer = LocalPeer(payload.roomId, localPeer.name, this)
        } else if (this.localPeer == null) {
            val payload = AuthTokenUtils.getJwtPayload(config.token)
            // "Unknown Name" is used when the id is set but that peer is no longer in peers.
            this.localPeer = LocalPeer(payload.roomId, this.getLocalHmsPeer()?.name ?: "Unknown Name", this)
        }
    }

    @Synchronized
    fun setLocalConfig(localConfig: RoleChangeRequest?) {
        this.localConfig = localConfig
    }

    @Synchronized
    fun setConfigs(configs: Map<String, RoleChangeRequest>) {
        this.configs = configs
    }

    fun setLayout(layout: Layout?) {
        this.layout = layout
    }

    // ============ STATE ============

    @Synchronized
    fun setLocalPeer(localPeer: LocalPeer?) {
        this.localPeer = localPeer
    }

    @Synchronized
    fun hasLocalPeer() = localPeerId != null

    val hmsLayout get() = layout

    @Synchronized
    fun getTrack(trackId: String) = tracks[trackId]?.track

    @Synchronized
    fun getTrackMetadata(trackId: String) = trackMetadata[trackId]

    /**
     * Sets the volume of every stored audio track to 0 when muted, or to 1 otherwise.
     */
    @Synchronized
    fun setAudioMuted(muted: Boolean) {
        val volume = if (muted) 0.0 else 1.0
        // Tracks that are not AUDIO, or not an HMSAudioTrack, are skipped; muted gives 0.0,
        // unmuted 1.0.
        tracks.forEach { (_, pair) ->
            pair.track
                .takeIf { it.type == HMSTrackType.AUDIO }
                ?.let { it as? HMSAudioTrack }
                ?.let { it.volume = volume }
        }
    }

    /**
     * Updates the mutable properties of a stored track; the track type must match.
     * @return whether the track was found and updated
     */
    @Synchronized
    fun updateTrack(data: Track): Boolean {
        return tracks[data.trackId]?.let {
            // The type check runs before any field is written. An AUDIO track needs data.type
            // "audio"; otherwise require throws IllegalArgumentException and the track is left
            // unchanged.
            require(it.track.type.toString().lowercase(Locale.ENGLISH) == data.type)
            it.track.source = data.source

            it.track.isMute = data.isMute
            data.description.let { dsc ->
                it.track.description = dsc
            }
            true
        } ?: false
    }

    @Synchronized
    fun updateTrackMetadataPeer(peerId: String, data: Track): Boolean {
        // Only existing metadata is replaced, and its timestamp is reset; an unknown track id
        // returns false without inserting.
        return if (trackMetadata.containsKey(data.trackId)) {
            trackMetadata[data.trackId] = TrackMetadataPair(peerId, data)
            true
        } else {
            false
        }
    }

    @Synchronized
    fun addPeer(peer: HMSPeerModel, setLocal: Boolean) {
        // A peer with the same id is replaced and gets a fresh timestamp.
        peers[peer.id] = PeerTimePair(peer)
        if (setLocal) {
            localPeerId = peer.id
        }
    }
    @Synchronized
    fun addTrack(track: HMSTrack) {
        tracks[track.trackId] = TrackTimePair(track)
    }

    @Synchronized
    fun addRemotePeer(peer: PeerJoin): RemotePeer {
        // The join message supplies only a role name, so publish and subscribe params are null,
        // permissions are default and priority is 0.
        val configNoPermissions = RoleChangeRequest(peer.role, null, null, PermissionsParams(), 0)
        // A missing user name or metadata becomes an empty string.
        return RemotePeer(
            peerId = peer.peerId,
            name = peer.info.userName ?: "",
            customerUserId = peer.info.customerUserId,
            config = configNoPermissions,
            customerDesc = peer.info.metadata ?: ""
        ).also {
            peers[peer.peerId] = PeerTimePair(it)
        }
    }

    @Synchronized
    fun removePeer(peer: HMSPeerModel) = peers.remove(peer.id) != null

    /**
     * Removes the track from the store
     * @return true if track was present and was removed, false if track was not present
     */
    @Synchronized
    fun removeTrack(track: HMSTrack): Boolean {
        // The track-to-peer link is removed even when the track itself was not stored.
        trackPeerIds.remove(track.trackId)
        return tracks.remove(track.trackId) != null
    }

    @Synchronized
    fun hasTrackId(id: String) = synchronized(trackIds) { trackIds.contains(id) }

    @Synchronized
    fun addTrackInfo(data: Track, peerId: String) {
        // Records the id, its owner and the metadata together, which getPeerByTrackId and
        // forEachTrackMetadata depend on.
        trackIds.add(data.trackId)

        trackPeerIds[data.trackId] = peerId
        trackMetadata[data.trackId] = TrackMetadataPair(peerId, data)
    }

    // ========= ITERATORS ======
    @Synchronized
    fun forEachTrack(action: ((HMSTrack, Long) -> Unit)) {
        // The action receives each track with the time it was stored.
        tracks.forEach { action(it.value.track, it.value.timestamp) }
    }

    @Synchronized
    fun forEachTrackMetadata(action: ((String, Track, Long) -> Unit)) {
        trackMetadata.forEach { action(it.value.peerId, it.value.trackData, it.value.timestamp) }
    }

    // ========= COUNTS =========

    @Synchronized
    fun getPeerCount() = peers.size

    @Synchronized
    fun getTrackCount() = tracks.size

    @Synchronized
    fun getTrackMetadataCount() = trackMetadata.size

    // ============ GETTERS ============

    val trackEntries: List<Pair<String, TrackTimePair>>
        /**
         * toList copies the entries, so callers get a snapshot rather than a live view.
         */
        @Synchronized get() = tracks.toList()

    @Synchronized
    fun getPeerByTrackId(trackId: String): HMSPeerModel? {
        // Returns null when the track has no owner link or when that peer has been removed.
        return trackPeerIds[trackId]?.let { getPeer(it) }
    }

    @Synchronized
    fun getPeer(peerId: String?): HMSPeerModel? = peerId?.let { peers[peerId]?.peer }

    @Synchronized
    fun getAllPeers(): Array<HMSPeerModel> {
        return peers.values.map { it.peer }.toTypedArray()
    }

    /**
     * Local peers are filtered out and the rest are returned as RemotePeer.
     */
    @Synchronized
    fun getRemotePeers() = getAllPeers().filterNot { it.isLocal }.map { it as RemotePeer }.toTypedArray()

    @Synchronized
    fun filterPeers(checker: ((RemotePeer) -> Boolean)): Array<RemotePeer> =
        peers.values
            .filterNot { it.peer.isLocal }
            .filter { checker(it.peer as RemotePeer) }
            .map { it.peer as RemotePeer }
            .toTypedArray()

    @Synchronized
    fun requireLocalPeerId(): String {
        // Throws NullPointerException if no local peer has been added yet.
        return localPeerId!!
    }

    @Synchronized
    fun getLocalHmsPeer() = localPeerId?.let {
        getPeer(it) as HmsPeer?
    }

    fun getLocalPeerId(): String? = localPeerId

    @Synchronized
    fun getConfig() = localConfig

    @Synchronized
    fun getConfigs() = configs

    fun getFeatureFlags() = this.featureFlags

    @Synchronized
    fun getLocalPeer(): LocalPeer? {
        return this.localPeer
    }

    /**
     * Only peers and tracks count toward equality; configs, metadata, flags and the local peer are
     * ignored, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SdkStore) return false
        if (peers != other.peers) return false
        if (tracks != other.tracks) return false

        return true
    }

    override fun hashCode(): Int {
        var result = peers.hashCode()
        result = 31 * result + tracks.hashCode()
        return result
    }

    override fun toString(): String {
        return "SDKStore(peers=$peers, tracks=$tracks)"
    }

    /**
     * The timestamp defaults to the moment the wrapper is created, so re-adding an entry resets
     * it.
     */
    internal data class PeerTimePair(
        val peer: HMSPeerModel,
        val timestamp: Long = System.currentTimeMillis()
    )

    internal data class TrackTimePair(
        val track: HMSTrack,
        val timestamp: Long = System.currentTimeMillis()
    )

    internal data class TrackMetadataPair(
        val peerId: String,
        val trackData: Track,
        val timestamp: Long = System.currentTimeMillis()
    )
}
