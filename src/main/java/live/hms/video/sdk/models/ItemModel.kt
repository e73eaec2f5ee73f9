package live.hms.video.sdk.models

/** Anything an ItemListener can be handed. */
interface ItemModel
