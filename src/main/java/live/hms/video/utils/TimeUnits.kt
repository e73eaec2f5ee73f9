/*
 * Defines milliseconds as the package's default time unit.
 */
package live.hms.video.utils

import java.util.concurrent.TimeUnit

internal val millisUnit = TimeUnit.MILLISECONDS
internal val defaultUnit = millisUnit
