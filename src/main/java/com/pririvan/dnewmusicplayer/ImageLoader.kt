/*
 * A small builder over Glide. with() makes a loader, load() picks the source, and placeholder()
 * and centerCrop() add to one RequestOptions. into() starts the request, and the options are
 * applied only there, so they can be set before or after load.
 */
package com.pririvan.dnewmusicplayer

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import android.graphics.drawable.Drawable

/**
 * Loads a path, URL or drawable into an ImageView through Glide.
 */
class ImageLoader private constructor(private val context: Context) {
    private var request: RequestBuilder<Drawable>? = null
    private var options = RequestOptions()

    companion object {
        @JvmStatic
        fun with(context: Context) = ImageLoader(context)
    }

    fun load(path: String?) = apply { request = Glide.with(context).load(path) }

    fun load(resourceId: Int) = apply { request = Glide.with(context).load(resourceId) }

    fun placeholder(resourceId: Int) = apply { options = options.placeholder(resourceId) }

    fun centerCrop() = apply { options = options.centerCrop() }

    /**
     * If load() was never called, nothing is loaded.
     */
    fun into(imageView: ImageView) {
        request?.apply(options)?.into(imageView)
    }
}
