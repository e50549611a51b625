/*
 * Shows an image preview on top of a given root ViewGroup and removes it again. handleImagePreview
 * inflates the preview layout, adds it to the root, remembers it in addedView and starts loading
 * the image, hiding the spinner once the bitmap arrives. The close icon and closeImagePreview both
 * remove that remembered view.
 */
package com.gardafen.members.sdk.utils.screen

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.imageloader.ImageLoader
import com.gardafen.members.sdk.utils.imageloader.OnCompleteListener
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner

class ActionHandleHelper(private val activity: MainActivity) {

  /**
   * The one preview currently attached; null means there is nothing to close.
   */
  private var addedView: View? = null

  fun handleImagePreview(rootView: View, imageUrl: String) {
    // If the root is not a ViewGroup, nothing is shown and addedView keeps its previous value.
    if (rootView is ViewGroup) {
      val inflater: LayoutInflater = LayoutInflater.from(activity)
      val imagePreviewView = inflater.inflate(R.layout.gardafen_image_preview, rootView, false)
      rootView.addView(imagePreviewView)
      addedView = imagePreviewView
      val spinner = imagePreviewView.findViewById<TDProgressSpinner>(R.id.spinnerImagePreview)!!
      val icClosePreview = imagePreviewView.findViewById<ImageView>(R.id.ivClosePreview)!!
      icClosePreview.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          closeImagePreview(rootView)
        }
      })
      val ivImagePreview = imagePreviewView.findViewById<ImageView>(R.id.ivImagePreview)
      ImageLoader.loadImage(activity, imageUrl, ivImagePreview, object : OnCompleteListener {
        override fun onImageLoaded(image: Bitmap) {
          spinner.visibility = View.GONE
        }

        override fun onFailure() {

        }
      }, false)
    }
  }

  /**
   * Returns true only when a preview was attached and rootView is a ViewGroup; false means nothing
   * was removed.
   */
  fun closeImagePreview(rootView: View): Boolean {
    if (isPreviewNotShown()) return false
    if (rootView is ViewGroup) {
      rootView.removeView(addedView)
      addedView = null
      return true
    }
    return false
  }

  private fun isPreviewNotShown(): Boolean {
    return addedView == null
  }
}
