/*
 * Plays one progressive video, taken from the field's first option, with ExoPlayer inside a
 * FrameLayout, configured from the field's data. The constructor reads the config, then adds the
 * PlayerView, builds the player and prepares the source in that order, because `setPlayList` needs
 * `player` to exist. Width and height are read as dp and converted to px. The sentinels -1 (width)
 * and -2 (height) mean the size is derived from the view's own width and the stream's aspect
 * ratio. Both view resizes and stream size reports recompute the inner PlayerView's size and left
 * margin. Callers must call `destroy` to release the player.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.net.Uri
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import kotlin.math.roundToInt
import kotlin.math.roundToLong

class VideoPlayer(context: Context, private val field: Field) :

    FrameLayout(context),
    FieldValueHandler {

    private val playerView: PlayerView
    private val player: SimpleExoPlayer
    /**
     * Stays 0 unless `audioVolume` is configured, so by default the video plays muted.
     */
    private var audioVolume: Float = 0f
    private var autoPlay: Boolean = true
    private var autoReplay: Boolean = true
    private var showControls: Boolean = false
    private var showControlsTimeoutSeconds: Float = 0f
    private var playStartSeconds: Float = 0f
    /**
     * The -1 here and the -2 on the next line pass through unchanged as layout sizes, where they
     * act as MATCH_PARENT and WRAP_CONTENT.
     */
    private var boxWidth: Int = -1
    private var boxHeight: Int = -2
    /**
     * Both stream sizes stay -1 until the first `onVideoSizeChanged` call, and every aspect-ratio
     * branch checks for that.
     */
    private var videoStreamWidth: Int = -1 // used to determine actual aspect ratio
    private var videoStreamHeight: Int = -1 // used to determine actual aspect ratio



    init {
        field.view = this

        // read stuff from field
        readFieldConfig()

        // set background color
        if (field.color.isNotEmpty()) {
            setBackgroundColor(ColorUtils.colorForColorString(context, field.color))
        }

        // configure PlayerView
        playerView = PlayerView(context)
        addView(playerView)
        // This runs before any stream size is known, so the height is WRAP_CONTENT unless `height`
        // was configured.
        applyVideoViewLayoutParams()

        // configure player
        player = SimpleExoPlayer.Builder(context).build().apply {
            setVideoTextureView(TextureView(context))
            volume = audioVolume
            addVideoListener(object : VideoListener {
                override fun onVideoSizeChanged(
                    width: Int,
                    height: Int,
                    unappliedRotationDegrees: Int,
                    pixelWidthHeightRatio: Float
                ) {
                    super.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio)
                    videoStreamWidth = width
                    videoStreamHeight = height
                    // Each new stream size recomputes the derived height and the width, then the
                    // left margin, in that order.
                    applyVideoViewLayoutParams()
                    applyLayoutFieldParams()
                }
            })
        }
        playerView.player = player

        // configure playlist
        setPlayList()

        // configure remaining player params
        player.apply {
            playWhenReady = autoPlay
            // Seconds are converted to milliseconds, so 2.5 becomes 2500.
            seekTo((playStartSeconds * 1000f).roundToLong())
            repeatMode = if (autoReplay) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        }

        playerView.useController = showControls
        if (showControls) {
            // For example, 3.2 becomes 3200 ms. This is only set when controls are used; otherwise
            // the PlayerView default stays.
            playerView.controllerShowTimeoutMs = (showControlsTimeoutSeconds * 1000f).roundToInt()
        }
    }

    fun pause() {
        // Only playback stops here; the prepared source and the current position are kept.
        player.playWhenReady = false
    }

    fun destroy() {
        // After `release` the player is not prepared again anywhere in this class.
        player.stop()
        player.release()
    }

    /**
     * `width` and `height` are accepted only as strings holding integer dp. The other keys must be
     * a Number or a Boolean, and a value of any other type leaves the default in place.
     */
    private fun readFieldConfig() {
        Logger.TDLogI(this, "field config: ${field.data}")

        // Misc.parseInt returns -1 when the value can't be parsed
        Misc.fieldDataObject(field, "width")?.let { value ->
            (value as? String)?.let { num ->
                val parsed = Misc.parseInt(num)
                if (parsed != -1) boxWidth = parsed }
        }
        Misc.fieldDataObject(field, "height")?.let { value ->
            (value as? String)?.let { num ->
                val parsed = Misc.parseInt(num)
                if (parsed != -1) boxHeight = parsed }
        }

        Misc.fieldDataObject(field, "audioVolume")?.let { it as? Number }?.apply {  // 0f - 1f
            audioVolume = toFloat()
        }

        Misc.fieldDataObject(field, "autoPlay")?.let { it as? Boolean }?.apply {
            autoPlay = this
        }

        Misc.fieldDataObject(field, "autoReplay")?.let { it as? Boolean }?.apply {
            autoReplay = this
        }

        Misc.fieldDataObject(field, "showControls")?.let { it as? Boolean }?.apply {
            showControls = this
        }

        Misc.fieldDataObject(field, "showControlsTimeout")?.let { it as? Number }?.apply {
            showControlsTimeoutSeconds = toFloat()
        }

        Misc.fieldDataObject(field, "playStart")?.let { it as? Number }?.apply {
            playStartSeconds = toFloat()
        }
    }

    /**
     * For example, a `boxWidth` of 200 at density 2.5 gives 500 px. With no configured width it
     * uses the view's width, which is -1 before the first layout, when `width` is still 0.
     */
    private fun impliedBoxWidth(): Int {
        return when (boxWidth) {
            -1 -> if (width != 0) width else -1
            else -> (boxWidth * density()).roundToInt()
        }
    }

    private fun boxWidthPX(): Int {
        val impliedBoxWidth = impliedBoxWidth()

        // adjust box width if video stream has a different aspect ratio than the computed height/width
        if (videoStreamWidth != -1 && videoStreamHeight != -1) {
            // For example, an implied width of 1000 and a height of 400 give a ratio of 2.5. A
            // 1920x1080 stream has a ratio of about 1.778, which is smaller, so the width shrinks
            // to 400 * 1.778, about 711. When the height is derived from the stream, both ratios
            // match and the width is kept.
            val aspectRatio = impliedBoxWidth.toFloat() / boxHeightPX()
            val streamAspectRatio = videoStreamWidth.toFloat() / videoStreamHeight
            if (aspectRatio > streamAspectRatio) {
                return (boxHeightPX() * streamAspectRatio).roundToInt()
            }
        }
        return impliedBoxWidth
    }

    private fun boxHeightPX(): Int {
        return when (boxHeight) {
            -2 -> {
                // Until the stream size arrives this stays -2, which means WRAP_CONTENT.
                if (videoStreamWidth == -1 || videoStreamHeight == -1) {
                    -2
                } else {
                    // computed height based on natural dimensions of the video stream
                    // impliedBoxWidth() / (videoStream natural width / videoStream natural height)
                    (impliedBoxWidth() / (videoStreamWidth.toFloat() / videoStreamHeight)).roundToInt()
                }
            }
            else -> (boxHeight * density()).roundToInt()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // `create` also applies these params before attachment; they are applied again here once
        // the view has a window.
        UIFactory.Helpers.applyFieldLayoutParams(context, field)
    }

    private fun setPlayList() {
        try {
            // If there is no first option, or building the source fails, the exception is caught
            // and logged, and the player is left unprepared.
            val uri = Uri.parse(field.options[0].value)
            val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "gardafen"))
            val videoSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
            player.prepare(videoSource)
        } catch (e: Exception) {
            Logger.TDLogE(this, "No video data for VideoPlayer")
        }
    }

    private fun density(): Float {
        return context.resources.displayMetrics.density
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The view's width feeds `impliedBoxWidth` and the margin, so both are recomputed on every
        // resize.
        applyVideoViewLayoutParams()
        applyLayoutFieldParams()
    }

    private fun applyVideoViewLayoutParams() {
        // FrameLayout gives the child MATCH_PARENT params by default. The object is changed in
        // place, so the width stays MATCH_PARENT unless the content fits.
        val layoutParams = playerView.layoutParams
        layoutParams.height = boxHeightPX()
        if (isContentSmallerThanParent()) {
            layoutParams.width = boxWidthPX()
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // Reassigning the params in a posted runnable requests a new layout after the current
        // pass, not during it.
        post {
            playerView.layoutParams = layoutParams
        }
    }

    /**
     * This is false before the first layout, while `width` is 0, and whenever the width resolves
     * to -1.
     */
    private fun isContentSmallerThanParent(): Boolean = boxWidthPX() != -1 && width != 0 && boxWidthPX() <= width

    private fun applyLayoutFieldParams() {
        // When the content does not fit, the margin from the previous call is left unchanged.
        if (!isContentSmallerThanParent()) return
        // This changes the same params object that `applyVideoViewLayoutParams` reassigns in its
        // posted runnable. Because both calls run before the runnable does, the margin goes
        // through with that reassignment.
        val layoutParams = playerView.layoutParams as ViewGroup.MarginLayoutParams

        if (field.params.contains("TDFieldOptionLeft")) {
            layoutParams.leftMargin = 0
        } else if (field.params.contains("TDFieldOptionRight")) {
            // For example, a view width of 1080 and a box of 711 give a right-aligned margin of
            // 369, or a centred margin of 184.5, which rounds to 185.
            layoutParams.leftMargin = (width - boxWidthPX())
        } else {
            layoutParams.leftMargin = ((width - boxWidthPX()) / 2f).roundToInt()
        }
    }

    override fun getField(): Field = field

    override fun getFieldValue(): Any? {
        // The position is reported in seconds as a Float, so 12345 ms becomes 12.345.
        val position = player.currentPosition / 1000f
        val map = HashMap<String, Any>()
        map["position"] = position
        return map
    }

    /**
     * This is a no-op, so the reported position cannot be set from outside.
     */
    override fun setFieldValue(value: Any?) {}

    override fun onConfigurationChanged() {}

    override fun conditionalFieldAction() {}

    override fun getBottomMargin(): Int = 0

    companion object {
        var TYPE = "videoPlayer"

        /**
         * The constructor prepares the player, so a video configured to autoplay starts loading as
         * soon as this runs; the method always returns true.
         */
        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            val player = VideoPlayer(context, field)
            UIFactory.Helpers.addToRootView(player, root, position)
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
            return true
        }
    }
}
