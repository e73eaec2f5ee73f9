/*
 * Kinds of peer change, from joining and leaving to name, metadata, role and network quality.
 */
package live.hms.video.sdk.models.enums

enum class HMSPeerUpdate { PEER_JOINED, PEER_LEFT, NAME_CHANGED, METADATA_CHANGED, ROLE_CHANGED, NETWORK_QUALITY_UPDATED }
