package loader

import com.bumptech.glide.request.RequestOptions

/** How the album button shows its thumbnail. */
object GlideOptions {
    fun defaults(): RequestOptions = RequestOptions().centerCrop()
}
