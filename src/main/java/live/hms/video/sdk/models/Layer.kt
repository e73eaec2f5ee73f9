/*
 * Layer names written in lowercase, so name gives none, low, medium or high as is.
 */
package live.hms.video.sdk.models

@Suppress("EnumEntryName")
internal enum class Layer { none, low, medium, high }
