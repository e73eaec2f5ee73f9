/*
 * The two Bluetooth failures that start's onError parameter can carry.
 */
package live.hms.video.audio

enum class BluetoothErrorType { PERMISSION_DENIED, CONNECTION_FAILED }
