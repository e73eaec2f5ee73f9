/*
 * Empty interface that the publishing connection takes as its observer type.
 */
package live.hms.video.connection.publish

interface PublishCallback {
}
