/*
 * Callback contract that delivers one ItemModel at a time and reports errors through the inherited
 * exception listener.
 */
package live.hms.video.delegate

import live.hms.video.sdk.models.ItemModel

interface ItemListener : HMSExceptionListener {
    fun onItem(item: ItemModel)
}
