/*
 * Web view field that replaces the shared cookie store with cookies from the field's data before
 * loading a page. The create function builds the view, attaches it to the root at the given
 * position, then applies the field's layout params.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.view.ViewGroup
import android.webkit.CookieManager
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.fieldData

@Suppress("LeakingThis")
class AuthenticatedWebView(
    activity: Activity,
    controller: BaseViewController,
    fieldData: Field
) : WebViewField(activity, controller, fieldData) {

    companion object {
        const val TYPE = "authenticatedWebView"

        fun create(
            activity: Activity,
            root: ViewGroup,
            field: Field,
            position: Int,
            viewController: BaseViewController
        ): Boolean {
            // Always reports success. The view is attached before the layout params are applied.
            AuthenticatedWebView(activity, viewController, field).run {
                UIFactory.Helpers.addToRootView(this, root, position)
                UIFactory.Helpers.applyFieldLayoutParams(activity, field)
            }

            return true
        }
    }

    override fun loadWebUrl(url: String) {
        val fieldData = field.fieldData

        if (fieldData != null) {
            val cookies = fieldData.optJSONArray("cookies")

            if (cookies != null) {
                with(CookieManager.getInstance()) {
                    setAcceptCookie(true)
                    // Wipes all existing cookies so the store holds only those taken from this
                    // field's data.
                    removeAllCookies(null)

                    for (index in 0 until cookies.length()) {
                        val cookie = cookies.getJSONObject(index)

                        cookie?.let {
                            // Each key is used as the cookie's URL and its value as the cookie
                            // string. Non-string values, such as numbers or nested objects, are
                            // skipped.
                            for (key in cookie.keys()) {
                                val entry = cookie[key]

                                if (entry is String) {
                                    setCookie(key, entry)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Loads the URL even when the field data or the cookie array is absent.
        loadUrl(url)
    }
}
