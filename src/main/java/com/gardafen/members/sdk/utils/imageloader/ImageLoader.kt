/*
 * Loads a bitmap with Glide into an optional ImageView and reports the outcome to an optional
 * listener through the main activity's handler. Each call first builds a GlideUrl. For public
 * images it is the plain url. For private ones it is resolved through GardafenAPI and carries
 * device-info, API-token and authorization headers. The request then gets a ten-second timeout, an
 * optional circle crop, an attempt to turn off disk caching, and the listener, before it starts.
 * The authorization value is read fresh from ApiInstance on every private load.
 */
package com.gardafen.members.sdk.utils.imageloader

import android.graphics.Bitmap
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc

object ImageLoader {
    @JvmStatic
    fun loadImage(mainAct: MainActivity, url: String, imageView: ImageView?, listener: OnCompleteListener?, isPublic: Boolean, circleCrop: Boolean) {
        // Public images are fetched from the raw url with no headers; private ones are resolved
        // through GardafenAPI and carry auth headers.
        val glideUrl = if (isPublic) {
            GlideUrl(url)
        } else {
            val headers = LazyHeaders.Builder()
                .addHeader("Mobile-APP-Request", Misc.getDeviceInfoForApp(mainAct))
                .addHeader("Gardafen-API-Request-Token", GardafenAPI.gardafenApiToken)
                .addHeader("Authorization", authHeader)
                .build()
            GlideUrl(GardafenAPI.formUrlString(url), headers)
        }

        // Both callbacks return false, so Glide still handles the result itself, for example by
        // setting the bitmap or the error state on the ImageView target.
        val requestListener = object : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>,
                isFirstResource: Boolean
            ): Boolean {
                // A failure without an exception logs an empty reason.
                Logger.TDLogE(this, "Image loading failed: " + if (e != null) e.message else "")
                if (listener != null) {
                    // Posted to the handler, so the listener runs later from the handler's queue,
                    // outside Glide's callback.
                    mainAct.handler.post(Runnable { listener.onFailure() })
                }
                return false
            }

            override fun onResourceReady(
                resource: Bitmap,
                model: Any,
                target: Target<Bitmap>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                if (listener != null) {
                    mainAct.handler.post(Runnable { listener.onImageLoaded(resource) })
                }
                return false
            }
        }

        var builder = Glide.with(mainAct)
            .asBitmap()
            .timeout(10000)
            .load(glideUrl)

        if (circleCrop) {
            builder = builder.apply(RequestOptions().circleCrop())
        }

        setCacheStrategy(builder)

        builder = builder.listener(requestListener)

        if (imageView != null) {
            // Without an ImageView, submit() starts the load with no view target, so the bitmap
            // reaches the caller only through the listener.
            builder.into(imageView)
        } else {
            builder.submit()
        }
    }

    // Disables disk caching through reflection; any failure leaves the default strategy
    private fun setCacheStrategy(requestBuilder: RequestBuilder<Bitmap>) {
        val diskCacheStrategyNone: DiskCacheStrategy = com.bumptech.glide.load.engine.DiskCacheStrategy.NONE
        try {
            val method = requestBuilder.javaClass.getMethod("diskCacheStrategy", DiskCacheStrategy::class.java)
            method.invoke(requestBuilder, diskCacheStrategyNone)
        } catch (e: Exception) {
            // Ignore if method not found or fails
        }
    }

    @JvmStatic
    fun loadImage(mainAct: MainActivity, url: String, imageView: ImageView?, listener: OnCompleteListener?, isPublic: Boolean) {
        // Overload for callers that do not want a circle crop.
        loadImage(mainAct, url, imageView, listener, isPublic, false)
    }

    /**
     * Credentials win over an access token, and either one wins over the JWT token, which is only
     * used in SDK mode. With no API instance, or none of these values, the header is an empty
     * string.
     */
    private val authHeader: String
        get() {
            var ret = ""
            if (ApiInstance.gardafenAPI != null) {
                if (Misc.isSdk() && ApiInstance.gardafenAPI!!.jwt != null && ApiInstance.gardafenAPI!!.jwt.token != null) {
                    ret = "Bearer " + ApiInstance.gardafenAPI!!.jwt.token
                }
                if (ApiInstance.gardafenAPI!!.credentials != null) {
                    ret = ApiInstance.gardafenAPI!!.credentials
                } else if (ApiInstance.gardafenAPI!!.accessToken != null) {
                    ret = "Bearer " + ApiInstance.gardafenAPI!!.accessToken
                }
            }
            return ret
        }
}
