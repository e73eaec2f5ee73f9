/*
 * Describes a role by name, publish and subscribe settings, permissions and priority, and is
 * carried as the suggested role in a role change event. Equality and hashing cover all five
 * fields, so two requests match only when every nested setting matches too.
 */
package live.hms.video.sdk.models.roles

import com.google.gson.annotations.SerializedName

class RoleChangeRequest(
    @SerializedName("name")
    val name: String,

    @SerializedName("publishParams")
    var publishParams: PublishParams?,

    @SerializedName("subscribeParams")
    val subscribeParams: SubscribeParams?,

    @SerializedName("permissions")
    val permission: PermissionsParams,

    @SerializedName("priority")
    val priority: Int,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RoleChangeRequest) return false

        if (name != other.name) return false
        if (publishParams != other.publishParams) return false
        if (subscribeParams != other.subscribeParams) return false
        if (permission != other.permission) return false
        if (priority != other.priority) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + (publishParams?.hashCode() ?: 0)
        result = 31 * result + (subscribeParams?.hashCode() ?: 0)
        result = 31 * result + permission.hashCode()
        result = 31 * result + priority
        return result
    }

    override fun toString(): String {
        return "HMSRole(name=$name, publishParams=$publishParams, subscribeParams=$subscribeParams, permission=$permission, priority=$priority)"
    }

}
