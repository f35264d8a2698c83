package permission

/**
 * Result of a [PermissionRequester] request. `never` is true when a denied permission can no
 * longer be asked for (the user chose "don't ask again").
 */
interface PermissionCallback {
    fun onGranted(permissions: MutableList<String>, all: Boolean)

    fun onDenied(permissions: MutableList<String>, never: Boolean)
}
