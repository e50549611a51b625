/*
 * Builds and runs an in-app video call room on the OpenTok SDK inside a host layout. The Builder
 * copies its settings onto a new instance, adds two full-size child layouts to the host, connects
 * a session and keeps the screen on. When the session connects, a publisher with a custom preview
 * renderer is added; once that renderer runs its start-drawing callback, the room background fades
 * to white and the control buttons fly out in an arc around the preview. Each received stream gets
 * a subscriber whose view fills the lower layout or shares it half and half. Errors end the room
 * at once through stop(), while disconnectSession() closes a live session with a fade-out
 * animation.
 */
package com.gardafen.members.sdk.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.accessibility.ShadowedCircleButtonAccessibilityDelegate;
import com.gardafen.members.sdk.utils.accessibility.VideoPreviewButtonAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Keeps all call state on one instance that only the Builder creates. Views, SDK callbacks,
 * animators and delayed tasks all read and write these fields, so every public method is meant to
 * be called from the thread that called build().
 */
public final class VideoRoomManager {

    /**
     * Used to build SDK objects and views; the screen-on flag is changed only when it is an
     * Activity.
     */
    private Context context;

    /**
     * Set only by setWaitingRoomContainer; it must be set before disconnectSession animates,
     * because that animation fades its alpha on every frame.
     */
    private ViewGroup waitingRoomContainer;
    /**
     * Host layout from the Builder; every other view of the room is added under it, and stop()
     * clears it.
     */
    private FrameLayout videoRoomContainer;

    /**
     * Lower child of the host, holding the remote video views that rearrangeSubscribersViews
     * sizes.
     */
    private FrameLayout subscribersContainer;
    /**
     * Upper child of the host, holding the preview view and the control buttons.
     */
    private FrameLayout mainContainer;

    /**
     * Fed with stats only while videoLogger is non-null; its results are logged when the session
     * disconnects.
     */
    private VideoStatManager videoStatManager;
    /**
     * Counts remote users joining and leaving; shouldShowSurvey asks it whether the survey
     * criteria are met.
     */
    private VideoSurveyTracker videoSurveyTracker;
    private VideoAuthDetails videoAuthDetails;
    /**
     * Draws the local preview and also holds whether the controls are hidden, the preview size and
     * the drag callback, so most button logic reads it.
     */
    private PublisherViewVideoRenderer publisherViewRenderer;
    /**
     * Set to null in onDisconnected, after which onPause, onResume and disconnectSession treat the
     * room as having no session.
     */
    private Session session;
    /**
     * Becomes null five seconds after stopVideoLogger runs; the null checks across this class turn
     * off logging and stats tracking from then on.
     */
    private VideoLogger videoLogger;
    /**
     * Created in build() on the caller's looper; it runs the delayed logger shutdown and clears
     * the camera-switch flag.
     */
    private Handler handler;

    /**
     * Null until the session connects and again after disconnectSession's animation ends.
     */
    private Publisher publisher;

    /**
     * Subscribers in arrival order; disconnectSession walks this list to unsubscribe them.
     */
    private ArrayList<Subscriber> mSubscribers = new ArrayList<>();

    /**
     * Maps each received stream to its subscriber so onStreamDropped can find the view to remove.
     */
    private HashMap<Stream, Subscriber> mSubscriberStreams = new HashMap<>();

    /**
     * Color from the Builder; it tints button icons and fills the mute button while audio is
     * muted.
     */
    private int waitingRoomColor;

    /**
     * Last container size seen; both start at 0, so the first layout with a real size runs
     * onSizeChanged.
     */
    private int width;
    private int height;

    /**
     * Run unconditionally at the end of stop(), so the Builder must be given one.
     */
    private Runnable onStopEvent;

    /**
     * Optional; revealVideoChat null-checks both before running them.
     */
    private Runnable onStartReveal;
    private Runnable onEndReveal;

    /**
     * Display density, 0 until setUpButtonsArray reads it; setControlButtonsPositions reads it
     * again each time it runs.
     */
    private float density;
    /**
     * Radius in dp from the preview centre to each button centre; at density 2.0 it is 240 px.
     */
    private float buttonsDistanceDp = 120.0f;
    /**
     * Extra dp the ring grows while hiding, so buttons end at 135 dp; at density 2.0 that is 270
     * px.
     */
    private float buttonsAddGap = 15.0f;

    // Location of the launch button, used as the start location of the reveal.
    private static float[] launchButtonLocation = {0, 0};

    /**
     * Receives INFO and ERR messages from every callback and is called without a null check.
     */
    private VideoEventListener videoEventListener;
    private StringResource stringResource;
    /**
     * Stored rather than attached, so it can be set before or after the hangup button exists; the
     * button reads it at tap time.
     */
    private View.OnClickListener hangupButtonClickListener;

    /**
     * Order sets each button's place on the arc and the accessibility traversal order: hangup,
     * switch if present, mute, then help and upload in the order their setters ran.
     */
    private ArrayList<ShadowedCircleButton> buttonsArray = new ArrayList<>();

    /**
     * Current audio state, applied when the publisher is built and flipped by the mute button.
     */
    private boolean publishAudio = true;
    /**
     * Blocks further switch taps until one second after cycleCamera returns.
     */
    private boolean cameraSwitchInProgress;

    /**
     * Set by any tap, drag, hideUserControls or disconnectSession and never cleared; callers read
     * it through didUserStartInteraction.
     */
    private boolean userStartedInteraction;

    /**
     * Each stays null until created: hangup, mute and switch during the reveal, help and upload by
     * their setters.
     */
    private ShadowedCircleButton buttonHangup;
    private ShadowedCircleButton buttonImageUpload;
    private ShadowedCircleButton buttonMute;
    private ShadowedCircleButton buttonSwitch;
    private ShadowedCircleButton buttonHelp;

    /**
     * Durations in milliseconds; the reveal uses 950 for both the background fade and the button
     * fly-in.
     */
    static final int ANIM_DURATION_CHAT_REVEAL = 950;
    static final int ANIM_DURATION_CHAT_CLOSE = 400;
    static final int ANIM_DURATION_BUTTONS_STATE_TRANSITIONS = 300;

    /**
     * Private so that instances come only from Builder.build(), which fills in the fields the rest
     * of the class needs.
     */
    private VideoRoomManager() {}

    /**
     * Collects settings for build(). The context, container, auth details, event listener, string
     * resource and stop event are used without null checks later, so they must be provided.
     */
    public static class Builder {

        private Context context;
        private FrameLayout videoRoomContainer;
        private VideoAuthDetails videoAuthDetails;
        private int color;
        /**
         * Only passed on to the VideoStatManager.
         */
        private long consultId;
        private VideoEventListener videoEventListener;
        private StringResource stringResource;
        private Runnable onStopEvent;
        private Runnable onStartReveal;
        private Runnable onEndReveal;
        private VideoLogger.VideoLoggerCaller videoLoggerCaller;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder inContainer(FrameLayout videoRoomContainer) {
            this.videoRoomContainer = videoRoomContainer;
            return this;
        }

        public Builder withVideoAuthDetails(VideoAuthDetails authDetails) {
            this.videoAuthDetails = authDetails;
            return this;
        }

        public Builder withColor(@ColorInt int color) {
            this.color = color;
            return this;
        }

        public Builder withConsultId(long consultId) {
            this.consultId = consultId;
            return this;
        }

        public Builder withVideoLoggerCaller(VideoLogger.VideoLoggerCaller loggerCaller) {
            this.videoLoggerCaller = loggerCaller;
            return this;
        }

        public Builder withVideoEventListener(VideoEventListener videoEventListener) {
            this.videoEventListener = videoEventListener;
            return this;
        }

        public Builder withStringResource(StringResource stringResource) {
            this.stringResource = stringResource;
            return this;
        }

        public Builder withStopEvent(Runnable onStopEvent) {
            this.onStopEvent = onStopEvent;
            return this;
        }

        public Builder withRevealEvents(Runnable onStartReveal, Runnable onEndReveal) {
            this.onStartReveal = onStartReveal;
            this.onEndReveal = onEndReveal;
            return this;
        }

        /**
         * Order matters here: setUIContainers must run before setSession, because the connected
         * callback adds the preview to mainContainer. setVideoRoomContainer then drops the no-op
         * click listener while leaving the container clickable, so taps on the room are consumed
         * until stop() clears that.
         */
        public VideoRoomManager build() {

            VideoRoomManager videoRoomManager = new VideoRoomManager();

            videoRoomManager.context = this.context;
            videoRoomManager.videoRoomContainer = videoRoomContainer;
            videoRoomManager.videoAuthDetails = videoAuthDetails;
            videoRoomManager.waitingRoomColor = this.color;
            videoRoomManager.videoEventListener = this.videoEventListener;
            videoRoomManager.stringResource = this.stringResource;
            videoRoomManager.onStopEvent = this.onStopEvent;
            videoRoomManager.onStartReveal = this.onStartReveal;
            videoRoomManager.onEndReveal = this.onEndReveal;
            // Binds to the looper of the thread calling build(), which therefore needs one.
            videoRoomManager.handler = new Handler();
            // Needs non-null auth details, since the conference JWT is read from them here.
            videoRoomManager.videoLogger = new VideoLogger(videoAuthDetails.getConferenceJWT(), this.videoLoggerCaller);
            videoRoomManager.videoStatManager = new VideoStatManager(consultId);
            videoRoomManager.videoSurveyTracker = new VideoSurveyTracker();

            videoRoomManager.setUIContainers();

            videoRoomManager.setSession();
            videoRoomManager.setVideoRoomContainer();
            videoRoomManager.setFlagKeepScreenOn(true);

            return videoRoomManager;
        }
    }

    /**
     * Static and stored as the same array reference, so it affects the next setUpPublisher of any
     * instance.
     */
    public static void setLaunchButtonLocation(float[] location) {
        VideoRoomManager.launchButtonLocation = location;
    }

    /**
     * Forwards the host's pause to the session; once the session has disconnected and been nulled,
     * this does nothing.
     */
    public void onPause() {
        if (session != null) {
            session.onPause();
        }
    }

    public void onResume() {
        if (session != null) {
            session.onResume();
        }
    }

    /**
     * Removes the listener set by setUIContainers and watches the host for size changes. Only a
     * real change runs onSizeChanged; for example, rotating from 1080x1920 to 1920x1080 runs it
     * once, while a layout pass at the same size does not.
     */
    private void setVideoRoomContainer() {

        videoRoomContainer.setOnClickListener(null);

        videoRoomContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (videoRoomContainer.getWidth() != width || videoRoomContainer.getHeight() != height) {
                    width = videoRoomContainer.getWidth();
                    height = videoRoomContainer.getHeight();
                    onSizeChanged(width, height);
                }
            }
        });

    }

    /**
     * Has no effect when the context is not an Activity, because there is no window to change.
     */
    private void setFlagKeepScreenOn(boolean on) {
        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            if (on) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Immediate teardown used on session, subscriber and publisher errors: it clears the views and
     * releases the screen flag but does not unsubscribe, unpublish or disconnect.
     */
    public void stop() {

        setFlagKeepScreenOn(false);

        stopVideoLogger();

        videoRoomContainer.removeAllViews();
        videoRoomContainer.setBackgroundColor(Color.TRANSPARENT);

        // Let taps pass through the container again.
        videoRoomContainer.setClickable(false);

        onStopEvent.run();
    }

    /**
     * Shuts the logger down five seconds later. The null check makes repeated calls harmless: when
     * stop() and disconnectSession() both post, the second task finds null and returns.
     */
    private void stopVideoLogger() {

        // Stop the video logger after a delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoLogger == null) {
                    return;
                }

                // The API-18 check picks quitSafely where available and falls back to quit on
                // older devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    videoLogger.quitSafely();
                } else {
                    videoLogger.quit();
                }

                videoLogger = null;
            }
        }, 5000);

    }

    /**
     * Valid only after the session has connected and setUpPublisher has built the publisher.
     */
    public int getPublisherViewId() {
        return publisher.getView().getId();
    }

    /**
     * Creates the session from the auth details and attaches all listeners before calling connect,
     * so no event arrives before a listener is in place.
     */
    private void setSession() {

        String apiKey = videoAuthDetails.getTokboxApiKey();
        String sessionId = videoAuthDetails.getTokboxSessionId();

        // Below API 23 a custom audio device is installed; the instanceof check keeps an existing
        // one instead of replacing it each time a room is built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!(AudioDeviceManager.getAudioDevice() instanceof AudioDevice)) {
                AudioDeviceManager.setAudioDevice(new AudioDevice(context));
            }
        }

        session = new Session.Builder(context, apiKey, sessionId).build();

        session.setSessionListener(new Session.SessionListener() {

            @Override
            public void onConnected(Session session) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session connected, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionConnected();
                }

                // The publisher is built only after the session connects, which is why publisher
                // is null before then.
                setUpPublisher();
            }

            @Override
            public void onDisconnected(Session session) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session disconnected, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionDisconnected();
                    videoLogger.logSubscriberStats(videoStatManager);
                }

                // Clearing the reference lets disconnectSession, onPause and onResume see that no
                // live session is left.
                VideoRoomManager.this.session = null;
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session streamReceived, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionStreamCreated();
                }

                // The subscriber goes into both collections: the list for teardown in
                // disconnectSession and the map so a dropped stream can find it.
                Subscriber subscriber = subscribeToStream(stream);
                mSubscribers.add(subscriber);
                mSubscriberStreams.put(stream, subscriber);

                // Stats tracking is tied to the logger being alive, like every other stats call
                // here.
                if (videoLogger != null) {
                    videoStatManager.startTracking(subscriber);
                }

                if (videoSurveyTracker != null) {
                    videoSurveyTracker.userConnected();
                }
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session streamDropped, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionStreamDestroyed();
                    videoStatManager.stopTracking(stream.getStreamId());
                }

                if (videoSurveyTracker != null) {
                    videoSurveyTracker.userDisconnected();
                }

                // A stream with no recorded subscriber has nothing to remove, so the method stops
                // after logging.
                Subscriber subscriber = mSubscriberStreams.get(stream);
                if (subscriber == null) {
                    return;
                }

                mSubscribers.remove(subscriber);
                mSubscriberStreams.remove(stream);

                // The view is removed before the relayout, so a single remaining view is stretched
                // to fill the container.
                subscribersContainer.removeView(subscriber.getView());

                rearrangeSubscribersViews();
            }

            @Override
            public void onError(Session session, OpentokError opentokError) {
                videoEventListener.onEvent(VideoEventListener.EventType.ERR, "Session error code: " + opentokError.getErrorCode() + " ,msg: " + opentokError.getMessage());

                if (videoLogger != null) {
                    videoLogger.logSessionError();
                }

                // Any session error ends the room immediately.
                stop();
            }
        });

        // Reconnection, archive and connection events only report to the listener and the logger;
        // the UI does not change.
        session.setReconnectionListener(new Session.ReconnectionListener() {

            @Override
            public void onReconnecting(Session session) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onReconnecting, session_id: " + session.getSessionId());
                if (videoLogger != null) {
                    videoLogger.logSessionReconnecting();
                }
            }

            @Override
            public void onReconnected(Session session) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onReconnected, session_id: " + session.getSessionId());
                if (videoLogger != null) {
                    videoLogger.logSessionReconnected();
                }
            }
        });

        session.setArchiveListener(new Session.ArchiveListener() {

            @Override
            public void onArchiveStarted(Session session, String id, String name) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onArchiveStarted, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionArchiveStarted();
                }
            }

            @Override
            public void onArchiveStopped(Session session, String id) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onArchiveStopped, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionArchiveStopped();
                }
            }
        });

        session.setConnectionListener(new Session.ConnectionListener() {

            @Override
            public void onConnectionCreated(Session session, Connection connection) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onConnectionCreated, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionConnectionCreated();
                }
            }

            @Override
            public void onConnectionDestroyed(Session session, Connection connection) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Session onConnectionDestroyed, session_id: " + session.getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSessionConnectionDestroyed();
                }
            }
        });

        // connect
        session.connect(videoAuthDetails.getTokboxToken());
    }

    /**
     * Fade in the video room background and reveal the control buttons
     */
    private void revealVideoChat() {

        // Gives the host a chance to react before the fade starts.
        if (onStartReveal != null) {
            onStartReveal.run();
        }

        // Fades a white background from alpha 0 to 255 over 950 ms; at the midpoint fraction 0.5
        // the IntEvaluator gives alpha 127.
        ValueAnimator anim = ValueAnimator.ofInt(0, 255);
        anim.setDuration(ANIM_DURATION_CHAT_REVEAL);

        anim.start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final int value = (int) animation.getAnimatedValue();
                int backgroundColor = Color.argb(value, 255, 255, 255);
                videoRoomContainer.setBackgroundColor(backgroundColor);
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                if (onEndReveal != null) {
                    onEndReveal.run();
                }
            }
        });

        // The buttons fly in while the background fades, and both animations last the same time.
        setUpButtonsArray();
    }

    /**
     * Sizes and places remote views inside subscribersContainer. One view fills the container, and
     * two views split it along its longer side. Any other child count leaves the layout unchanged.
     */
    private void rearrangeSubscribersViews() {

        int containerWidth = subscribersContainer.getWidth();
        int containerHeight = subscribersContainer.getHeight();

        // The container has not been measured yet; onSizeChanged calls this again once it has.
        if (containerWidth == 0 || containerHeight == 0) {
            return;
        }

        if (subscribersContainer.getChildCount() == 1) {
            View v = subscribersContainer.getChildAt(0);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            v.setLayoutParams(lp);
            v.setTranslationY(0);
            v.setTranslationX(0);
        } else if (subscribersContainer.getChildCount() == 2) {
            View v1 = subscribersContainer.getChildAt(0);
            View v2 = subscribersContainer.getChildAt(1);

            // portrait mode
            if (containerHeight > containerWidth) {
                // Portrait example: a 1080x1920 container gives two 1080x960 tiles, and the second
                // is shifted down by 960.
                int newContainerHeight = Math.round(containerHeight / 2.0f);

                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(containerWidth, newContainerHeight);
                v1.setLayoutParams(lp1);
                v1.setTranslationX(0);
                v1.setTranslationY(0);

                // position the second view just below the first one
                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(containerWidth, newContainerHeight);
                v2.setLayoutParams(lp2);
                v2.setTranslationX(0);
                v2.setTranslationY(newContainerHeight);
            } else {
                // A square container also takes this branch. Example: 1920x1080 gives two 960x1080
                // tiles, and the second is shifted right by 960.
                int newContainerWidth = Math.round(containerWidth / 2.0f);

                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(newContainerWidth, containerHeight);
                v1.setLayoutParams(lp1);
                v1.setTranslationX(0);
                v1.setTranslationY(0);

                // position the second view to the right of the first one
                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(newContainerWidth, containerHeight);
                v2.setLayoutParams(lp2);
                v2.setTranslationX(newContainerWidth);
                v2.setTranslationY(0);
            }
        }

    }

    /**
     * Builds a subscriber for the stream and attaches all of its listeners. Its view is added to
     * the layout only when video data arrives, not when the subscriber is created.
     */
    private Subscriber subscribeToStream(Stream stream) {
        final Subscriber subscriber = new Subscriber.Builder(context, stream).build();

        subscriber.setVideoListener(new SubscriberKit.VideoListener() {

            @Override
            public void onVideoDataReceived(SubscriberKit subscriberKit) {
                // FILL scales the remote video to cover its tile, cropping rather than
                // letterboxing it.
                subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
                subscribersContainer.addView(subscriber.getView());
                rearrangeSubscribersViews();
            }

            @Override
            public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber onVideoDisabled, session_id: " + subscriberKit.getSession().getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSubscriberVideoDisabled();
                }
            }

            @Override
            public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber onVideoEnabled, session_id: " + subscriberKit.getSession().getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSubscriberVideoEnabled();
                }
            }

            @Override
            public void onVideoDisableWarning(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber onVideoDisableWarning, session_id: " + subscriberKit.getSession().getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSubscriberVideoDisableWarning();
                }
            }

            @Override
            public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber onVideoDisableWarningLifted, session_id: " + subscriberKit.getSession().getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSubscriberVideoDisableWarningLifted();
                }
            }
        });

        session.subscribe(subscriber);

        subscriber.setSubscriberListener(new SubscriberKit.SubscriberListener() {

            @Override
            public void onConnected(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber connected");

                if (videoLogger != null) {
                    videoLogger.logSubscriberConnected();
                }
            }

            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber disconnected");

                if (videoLogger != null) {
                    videoLogger.logSubscriberDisconnected();
                }
            }

            @Override
            public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
                // Any subscriber error ends the whole room, not just this stream.
                stop();
                videoEventListener.onEvent(VideoEventListener.EventType.ERR, "Subscriber error code: " + opentokError.getErrorCode() + " ,msg: " + opentokError.getMessage());

                if (videoLogger != null) {
                    videoLogger.logSubscriberError();
                }
            }
        });

        subscriber.setStreamListener(new SubscriberKit.StreamListener() {

            @Override
            public void onReconnected(SubscriberKit subscriberKit) {
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Subscriber Stream onReconnected, session_id: " + subscriberKit.getSession().getSessionId());

                if (videoLogger != null) {
                    videoLogger.logSubscriberReconnected();
                }
            }

            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {

            }
        });

        // Video and audio stats are recorded only while the logger is alive.
        subscriber.setVideoStatsListener((subscriberKit, subscriberVideoStats) -> {
            if (videoLogger != null) {
                videoStatManager.trackVideo(subscriberKit, subscriberVideoStats);
            }
        });

        subscriber.setAudioStatsListener((subscriberKit, subscriberAudioStats) -> {
            if (videoLogger != null) {
                videoStatManager.trackAudio(subscriberKit, subscriberAudioStats);
            }
        });

        return subscriber;
    }

    /**
     * Builds the local publisher with the preview renderer, wires the tap, drag and camera
     * callbacks, adds the preview above the remote views and publishes it to the session.
     */
    private void setUpPublisher() {

        // The renderer runs this callback, which starts the room's reveal.
        Runnable onStartDrawingCallback = new Runnable() {
            @Override
            public void run() {
                revealVideoChat();
            }
        };

        publisherViewRenderer = new PublisherViewVideoRenderer(context, onStartDrawingCallback, videoEventListener);

        Publisher.Builder publisherBuilder = new Publisher.Builder(context)
                .renderer(publisherViewRenderer);

        // The custom capturer is used only on API 29 and up; earlier versions use the SDK's
        // default capturer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            publisherBuilder.capturer(new VideoCapturer(context));
        }

        publisher = publisherBuilder.build();

        publisher.setPublisherListener(publisherListener);
        // Applies the current audio state to the new publisher.
        publisher.setPublishAudio(publishAudio);
        publisher.setCameraListener(new Publisher.CameraListener() {
            @Override
            public void onCameraChanged(Publisher publisher, int cameraId) {

                // The switch button is missing on single-camera devices and before the reveal has
                // built it.
                if (buttonSwitch == null) {
                    return;
                }

                // Id 1 sets the front-camera description and every other id sets the back-camera
                // one, so TalkBack reads the camera now shown.
                if (cameraId == 1) {
                    ShadowedCircleButtonAccessibilityDelegate.get(buttonSwitch).setUnlocalizedDescription("Front camera displayed.");
                } else {
                    ShadowedCircleButtonAccessibilityDelegate.get(buttonSwitch).setUnlocalizedDescription("Back camera displayed.");
                }
            }

            @Override
            public void onCameraError(Publisher publisher, OpentokError opentokError) {

            }
        });

        // The renderer gets the shared static array itself, read at this moment.
        publisherViewRenderer.revealStartLocation = launchButtonLocation;

        // Called when the user starts to drag the video preview
        publisherViewRenderer.onStartDraggingEvent = new Runnable() {
            @Override
            public void run() {
                // Dragging counts as interaction and hides the controls only when they are
                // showing.
                userStartedInteraction = true;

                if (!publisherViewRenderer.areControlButtonsHidden()) {
                    hideControlButtons();
                }
            }
        };

        View publisherView = publisher.getView();

        // Gives the preview a spoken description that tells TalkBack users a double tap reveals
        // the controls.
        VideoPreviewButtonAccessibilityDelegate.createAndSet(publisherView, stringResource, "Video preview, what the provider sees. Double tap to reveal controls.");

        // Called when the user taps the video preview
        publisherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the preview toggles the controls and counts as user interaction.
                userStartedInteraction = true;

                if (publisherViewRenderer.areControlButtonsHidden()) {
                    showControlButtons();
                } else {
                    hideControlButtons();
                }
            }
        });

        // mainContainer sits above subscribersContainer, so the preview draws over the remote
        // video.
        mainContainer.addView(publisherView);

        session.publish(publisher);

    }

    /**
     * Field initializer, so this listener exists before setUpPublisher attaches it. Publisher
     * stats listeners are attached only when the stream is created while the logger is alive.
     */
    private PublisherKit.PublisherListener publisherListener = new PublisherKit.PublisherListener() {

        @Override
        public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
            videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Publisher streamCreated");

            if (videoLogger != null) {

                videoLogger.logPublisherStreamCreated();

                videoStatManager.startTracking(publisherKit);

                publisher.setAudioStatsListener(new PublisherKit.AudioStatsListener() {
                    @Override
                    public void onAudioStats(PublisherKit publisherKit, PublisherKit.PublisherAudioStats[] publisherAudioStats) {
                        if (videoLogger != null) {
                            videoStatManager.trackAudio(publisherKit, publisherAudioStats);
                        }
                    }
                });

                publisher.setVideoStatsListener(new PublisherKit.VideoStatsListener() {
                    @Override
                    public void onVideoStats(PublisherKit publisherKit, PublisherKit.PublisherVideoStats[] publisherVideoStats) {
                        if (videoLogger != null) {
                            videoStatManager.trackVideo(publisherKit, publisherVideoStats);
                        }
                    }
                });
            }
        }

        @Override
        public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
            videoEventListener.onEvent(VideoEventListener.EventType.INFO, "Publisher streamDestroyed");

            if (videoLogger != null) {
                videoLogger.logPublisherStreamDestroyed();
            }
        }

        @Override
        public void onError(PublisherKit publisherKit, OpentokError opentokError) {
            // Any publisher error ends the room immediately, as session and subscriber errors do.
            stop();
            videoEventListener.onEvent(VideoEventListener.EventType.ERR, "Publisher error code: " + opentokError.getErrorCode() + " ,msg: " + opentokError.getMessage());

            if (videoLogger != null) {
                videoLogger.logPublisherError();
            }
        }
    };

    /**
     * Runs the hide animation backwards: the value goes from 1 to 0 through
     * setControlButtonsAnimatedState. At density 2.0 the buttons move from a 270 px radius,
     * rotated back 95 degrees, at scale and alpha 0, to a 240 px radius at full size and alpha.
     */
    private void showControlButtons() {

        publisherViewRenderer.setControlButtonsHidden(false);

        final float start = buttonsDistanceDp * density;
        final float end = buttonsDistanceDp * density + buttonsAddGap * density;
        final float spacing = getAngleSpacing();
        final float middle = getAngleMiddle();
        final float startAngle = getAngleStart(middle, spacing);

        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
        anim.setDuration(ANIM_DURATION_BUTTONS_STATE_TRANSITIONS);
        anim.setInterpolator(new DecelerateInterpolator(1.5f));

        // The hardware layer is used only during the animation and is removed again when it ends.
        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);
        anim.start();

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                setControlButtonsAnimatedState(val, start, end, spacing, startAngle);
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setControlButtonsLayerType(View.LAYER_TYPE_NONE);
                // With TalkBack on, focus moves to the hangup button once the controls are shown.
                if (Utils.isTalkbackEnabled(context) && buttonHangup != null) {
                    buttonHangup.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        });

    }

    /**
     * Closes a live session with an animation and runs onComplete when done, or right away when
     * there is no session. It removes subscribers at once, then fades out the background and
     * waiting room, then clears the views, unpublishes, disconnects and stops the logger.
     */
    public void disconnectSession(final Runnable onComplete) {

        if (session == null) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        setFlagKeepScreenOn(false);

        // Hide the buttons.
        if (publisherViewRenderer != null && !publisherViewRenderer.areControlButtonsHidden()) {
            hideControlButtons();
        }

        // Prevent any further automatic show/hide events
        userStartedInteraction = true;

        // Remove subscribers
        if (mSubscribers.size() > 0) {
            // Subscribers whose view is null are skipped and are not unsubscribed here.
            for (Subscriber subscriber : mSubscribers) {
                if (subscriber == null || subscriber.getView() == null) {
                    continue;
                }
                subscribersContainer.removeView(subscriber.getView());
                session.unsubscribe(subscriber);
                subscriber.destroy();
            }
        }

        if (publisherViewRenderer != null) {
            // The preview is hidden now, before the fade, and is removed when the animation ends.
            publisherViewRenderer.hideView();
        }

        // The white background fades from alpha 255 to 0 over 400 ms.
        ValueAnimator anim = ValueAnimator.ofInt(255, 0);
        anim.setDuration(ANIM_DURATION_CHAT_CLOSE);

        anim.start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                final int value = (int) animation.getAnimatedValue();
                final int backgroundColor = Color.argb(value, 255, 255, 255);
                videoRoomContainer.setBackgroundColor(backgroundColor);

                float fraction = animation.getAnimatedFraction();

                // The waiting room fades three times faster: at fraction 0.2 its alpha is 0.4, and
                // from fraction 1/3 (about 133 ms) it stays at 0.
                float waitingRoomAlpha = 1.0f - fraction * 3.0f;

                if (waitingRoomAlpha < 0.0f) {
                    waitingRoomAlpha = 0.0f;
                }

                waitingRoomContainer.setAlpha(waitingRoomAlpha);
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                // View cleanup and unpublishing run only when a publisher exists; the session is
                // disconnected either way, and its onDisconnected callback later nulls the field.
                if (publisher != null) {
                    videoRoomContainer.removeAllViews();
                    videoRoomContainer.setBackgroundColor(Color.TRANSPARENT);
                    videoRoomContainer.setClickable(false);

                    session.unpublish(publisher);
                    publisher.destroy();
                    publisher = null;
                }

                if (session != null) {
                    session.disconnect();
                }

                stopVideoLogger();

                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });

    }

    /**
     * Adds the two full-size layers in order: remote views first and the preview and buttons
     * second, so the second draws on top. The waiting room is later inserted at index 0, beneath
     * both.
     */
    private void setUIContainers() {

        // A click listener makes the host clickable, so taps do not reach views behind the room.
        videoRoomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //The click on the blocking view should not do anything.
            }
        });

        subscribersContainer = new FrameLayout(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        subscribersContainer.setLayoutParams(lp);

        videoRoomContainer.addView(subscribersContainer);

        mainContainer = new FrameLayout(context);
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mainContainer.setLayoutParams(lp2);

        videoRoomContainer.addView(mainContainer);

    }

    /**
     * Creates hangup, switch and mute, adds them invisible to mainContainer and animates them from
     * far out into a ring. They are built during the reveal, which runs only after the session has
     * connected.
     */
    private void setUpButtonsArray() {

        // Hangup
        buttonHangup = new ShadowedCircleButton(context, R.drawable.icn_midconsult_hangup);
        ShadowedCircleButtonAccessibilityDelegate.createAndSet(buttonHangup, stringResource, "Hang up button.");
        buttonHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (publisherViewRenderer.areControlButtonsHidden()) {
                    return;
                }

                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "VideoRoomManager: hangup button tapped");
                userStartedInteraction = true;
                if (hangupButtonClickListener != null) {
                    hangupButtonClickListener.onClick(v);
                }
            }
        });

        mainContainer.addView(buttonHangup);
        // Inserting at the front keeps hangup first even when help or upload were added before the
        // reveal. For example, if help was added earlier, the order becomes hangup, switch, help,
        // mute.
        buttonsArray.add(0, buttonHangup);
        // Buttons start invisible; the reveal animation raises their alpha.
        buttonHangup.setAlpha(0.0f);

        // Switch
        // Shown only if there is more than one camera.
        if (Camera.getNumberOfCameras() > 1) {

            buttonSwitch = new ShadowedCircleButton(context, R.drawable.icn_midconsult_switch);
            ShadowedCircleButtonAccessibilityDelegate.createAndSet(buttonSwitch, stringResource, "Switch camera button.", "Front camera displayed.");
            buttonSwitch.setIconTint(waitingRoomColor);
            buttonSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (publisherViewRenderer.areControlButtonsHidden()) {
                        return;
                    }

                    if (cameraSwitchInProgress) {
                        return;
                    }

                    videoEventListener.onEvent(VideoEventListener.EventType.INFO, "VideoRoomManager: switch button tapped");
                    userStartedInteraction = true;

                    spinButtonIcon(buttonSwitch);

                    if (publisher != null && publisher.getCapturer() != null) {

                        cameraSwitchInProgress = true;
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                publisher.cycleCamera();

                                handler.postDelayed(() -> cameraSwitchInProgress = false, 1000);
                            }
                        });
                        thread.start();
                    }
                }
            });

            mainContainer.addView(buttonSwitch);
            // Index 1 places switch right after hangup.
            buttonsArray.add(1, buttonSwitch);
            buttonSwitch.setAlpha(0.0f);

        }

        // Mute
        buttonMute = new ShadowedCircleButton(context, publishAudio ? R.drawable.icn_midconsult_sound : R.drawable.icn_midconsult_mute);
        ShadowedCircleButtonAccessibilityDelegate.createAndSet(buttonMute, stringResource, "Mute button.");
        setMuteButtonStyling();
        buttonMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (publisherViewRenderer.areControlButtonsHidden()) {
                    return;
                }

                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "VideoRoomManager: mute button tapped");
                userStartedInteraction = true;

                if (publisher != null) {
                    // The publisher is changed before the flag is flipped, and the styling then
                    // reads the new flag.
                    publisher.setPublishAudio(!publishAudio);
                    publishAudio = !publishAudio;
                    setMuteButtonStyling();
                }
            }
        });

        mainContainer.addView(buttonMute);
        buttonsArray.add(buttonMute);
        buttonMute.setAlpha(0.0f);

        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);

        // Now setup the animated reveal of the buttons

        density = context.getResources().getDisplayMetrics().density;
        // Buttons start at five times their resting radius; at density 2.0 they travel from 1200
        // px to 240 px.
        final float start = buttonsDistanceDp * density * 5;
        final float end = buttonsDistanceDp * density;
        final float spacing = getAngleSpacing();
        // The arc is centred on 315 degrees, up and to the left, instead of the value
        // getAngleMiddle would give. With three buttons and spacing 38, the start angle is 315 -
        // 38 = 277.
        final float startAngle = getAngleStart(315, spacing);

        ValueAnimator anim = ValueAnimator.ofFloat(start, end);
        anim.setInterpolator(new DecelerateInterpolator(1.1f));
        anim.setDuration(ANIM_DURATION_CHAT_REVEAL);
        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);

        anim.start();

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float val = (float) animation.getAnimatedValue();

                // Runs from 1 to 0, so the added rotation goes from 135 degrees down to 0. In the
                // example above the first button sweeps from 412 degrees back to 277.
                float fraction2 = 1 - animation.getAnimatedFraction();

                float finalAngle = startAngle + 135 * fraction2;

                setControlButtonsPositions(val, finalAngle, spacing);
                // Alpha follows the animation fraction, so the buttons are fully opaque when they
                // reach their place.
                setControlButtonsAlpha(animation.getAnimatedFraction());
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Revert back to normal when animation is done
                setControlButtonsLayerType(View.LAYER_TYPE_NONE);

            }
        });

        // Sets TalkBack traversal order for the buttons just created.
        configureButtonsAccessibilityFocusOrder();

    }

    /**
     * Pins the preview to the bottom-right corner and relays out the remote views. For example,
     * with a width of 1080 and a preview size of 300, the preview's X translation is 780. Visible
     * buttons are placed again around the preview's new centre.
     */
    private void onSizeChanged(int w, int h) {

        if (publisher == null || publisherViewRenderer == null || publisher.getView() == null) {
            return;
        }

        View publisherView = publisher.getView();

        publisherView.setTranslationX(w - publisherViewRenderer.getViewSize());
        publisherView.setTranslationY(h - publisherViewRenderer.getViewSize());

        rearrangeSubscribersViews();

        if (!publisherViewRenderer.areControlButtonsHidden()) {
            final float distance = buttonsDistanceDp * density;
            final float spacing = getAngleSpacing();
            final float startAngle = getAngleStart(getAngleMiddle(), spacing);
            setControlButtonsPositions(distance, startAngle, spacing);
        }

    }

    /**
     * Creates the help button only on the first call; later calls return early, keeping the first
     * listener. The button starts invisible and appears the next time the controls are shown.
     */
    public void setHelpButtonClickListener(final View.OnClickListener listener) {
        if (buttonHelp != null) {
            return;
        }

        buttonHelp = new ShadowedCircleButton(context, R.drawable.icn_midconsult_help);
        ShadowedCircleButtonAccessibilityDelegate.createAndSet(buttonHelp, stringResource, "Help button.");
        buttonHelp.setIconTint(waitingRoomColor);
        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (publisherViewRenderer.areControlButtonsHidden()) {
                    return;
                }

                userStartedInteraction = true;
                if (listener != null) {
                    listener.onClick(buttonHelp);
                }
            }
        });

        mainContainer.addView(buttonHelp);

        // Appended at the end, so it takes the next place on the arc and in the traversal order.
        buttonsArray.add(buttonHelp);
        buttonHelp.setAlpha(0.0f);

        configureButtonsAccessibilityFocusOrder();

    }

    /**
     * Only stores the listener; the hangup button reads it when tapped.
     */
    public void setHangupButtonClickListener(final View.OnClickListener listener) {
        this.hangupButtonClickListener = listener;
    }

    /**
     * Same one-time behavior as the help setter: later calls are ignored, and the button appears
     * the next time the controls are shown.
     */
    public void setUploadButtonClickListener(final View.OnClickListener listener) {
        if (buttonImageUpload != null) {
            return;
        }

        buttonImageUpload = new ShadowedCircleButton(context, R.drawable.icn_midconsult_upload);
        ShadowedCircleButtonAccessibilityDelegate.createAndSet(buttonImageUpload, stringResource, "Upload image button.");
        buttonImageUpload.setIconTint(waitingRoomColor);
        buttonImageUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (publisherViewRenderer.areControlButtonsHidden()) {
                    return;
                }

                userStartedInteraction = true;
                if (listener != null) {
                    listener.onClick(buttonImageUpload);
                }
            }
        });

        mainContainer.addView(buttonImageUpload);

        buttonsArray.add(buttonImageUpload);
        buttonImageUpload.setAlpha(0.0f);

        configureButtonsAccessibilityFocusOrder();
    }

    /**
     * With up to four buttons they sit 38 degrees apart; with five or more, 34 degrees.
     */
    private float getAngleSpacing() {
        float spacing;

        // Reduce the spacing of angles between the buttons
        // when there are more of them.
        if (buttonsArray.size() < 5) {
            spacing = 38;
        } else {
            spacing = 34;
        }

        return spacing;
    }

    /**
     * Chooses the arc's centre angle so the buttons fan away from the nearest screen edge. Angles
     * are in degrees, with 0 pointing up and values growing clockwise: 90 points right, 180 down
     * and 270 left. A preview in the bottom-right corner gives 315, up and to the left.
     */
    private float getAngleMiddle() {

        float middle;

        // A 5 dp margin counts the preview as touching an edge when it is that close.
        final float margin = 5.0f * density;
        final float vSize = publisherViewRenderer.getViewSize();

        float x = publisher.getView().getTranslationX() + vSize / 2;
        float y = publisher.getView().getTranslationY() + vSize / 2;

        // Bottom
        if (y > videoRoomContainer.getHeight() - vSize / 2 - margin) {
            if (x > videoRoomContainer.getWidth() / 2.0f) {
                middle = 315.0f;
            } else {
                middle = 45.0f;
            }

        } // Top
        else if (y < vSize / 2 + margin) {
            if (x > videoRoomContainer.getWidth() / 2.0f) {
                middle = 225.0f;
            } else {
                middle = 135.0f;
            }

        } // Either side
        else if (x > videoRoomContainer.getWidth() / 2.0f) {
            // Right
            middle = 270.0f;

            // Near the top on the right side, the centre turns toward 180. Example: vSize 300, y
            // 200 and density 2 give an offset of (300 - 200) / 2 / 2 = 25, so the middle is 245.
            if (y < vSize) {
                float fraction = y / vSize;

                // Slightly expand to the left for partially shown video
                float offset = (vSize - vSize * fraction) / density / 2;

                middle = 270.0f - offset;

            } else if (y > videoRoomContainer.getHeight() - vSize) {
                // Near the bottom, the offset grows with how far the centre sits into the last
                // vSize band; for example, a fraction of 0.5 with vSize 300 and density 2 adds
                // 37.5 degrees.
                float fraction = (y - (videoRoomContainer.getHeight() - vSize)) / vSize;

                // Slightly expand towards the bottom with partially shown video
                float offset = (vSize * fraction) / density / 2;

                middle = 270.0f + offset;
            }

        } else {
            // Left
            middle = 90.0f;

            // The left side mirrors the right: the offset is added here and subtracted below,
            // turning the arc toward 180 near the top and toward 0 near the bottom.
            if (y < vSize) {
                float fraction = y / vSize;

                // Slightly expand to the right for partially shown video
                float offset = (vSize - vSize * fraction) / density / 2;

                middle = 90.0f + offset;

            } else if (y > videoRoomContainer.getHeight() - vSize) {
                float fraction = (y - (videoRoomContainer.getHeight() - vSize)) / vSize;

                // Slightly expand towards the top for partially shown video
                float offset = (vSize * fraction) / density / 2;

                middle = 90.0f - offset;
            }

        }
        return middle;
    }

    /**
     * Maps val from 0 (shown) to 1 (hidden): the radius goes from start to end, the arc rotates
     * back by 95 degrees and spreads 11 degrees per gap, and alpha and scale drop from 1 to 0. At
     * val 0.5 the arc is rotated back 47.5 degrees at half size.
     */
    private void setControlButtonsAnimatedState(float val, float start, float end, float spacing, float startAngle) {
        final float diff = (end - start) * val;
        final float angleDiff = 95 * val;
        setControlButtonsPositions(start + diff, startAngle - angleDiff, spacing + 11 * val);
        setControlButtonsAlpha(1.0f - val);
        setControlButtonsScale(1.0f - val);
    }

    private float getAngleStart(float middle, float spacing) {
        // To center them around the desired angle.
        float startAngle = middle - spacing * (buttonsArray.size() - 1) / 2;
        return startAngle;
    }

    private void setControlButtonsAlpha(float val) {
        for (int i = 0; i < buttonsArray.size(); i++) {
            buttonsArray.get(i).setAlpha(val);
        }
    }

    private void setControlButtonsScale(float val) {
        for (int i = 0; i < buttonsArray.size(); i++) {
            buttonsArray.get(i).setScaleX(val);
            buttonsArray.get(i).setScaleY(val);
        }
    }

    private void setControlButtonsLayerType(int layerType) {
        for (int i = 0; i < buttonsArray.size(); i++) {
            buttonsArray.get(i).setLayerType(layerType, null);
        }
    }

    /**
     * Places each button on a circle of the given radius around the preview centre, stepping the
     * angle by angleSpacing. It does nothing before a publisher and renderer exist.
     */
    private void setControlButtonsPositions(float distance, float startAngle, float angleSpacing) {

        if (publisher == null || publisherViewRenderer == null) {
            return;
        }

        float x = publisher.getView().getTranslationX() + publisherViewRenderer.getViewSize() / 2;
        float y = publisher.getView().getTranslationY() + publisherViewRenderer.getViewSize() / 2;

        // Density is read again here, so show and hide read a set value only after the buttons
        // have been placed once.
        density = context.getResources().getDisplayMetrics().density;

        final float buttonSize = ShadowedCircleButton.getButtonSize(context);

        float currentAngle = startAngle;
        for (int i = 0; i < buttonsArray.size(); i++) {

            // Offset by 90 degrees so that angle 0 points up
            double angleRadians = (currentAngle + 90) / 360 * 2 * Math.PI;

            float tx = (float) Math.cos(angleRadians) * distance;
            float ty = (float) Math.sin(angleRadians) * distance;

            ShadowedCircleButton button = buttonsArray.get(i);

            // Subtracting half the button size centres each button on its point on the circle.
            button.setTranslationX(x - buttonSize / 2 - tx);
            button.setTranslationY(y - buttonSize / 2 - ty);

            // Keeps each button drawn above the preview, which shares mainContainer with them.
            button.bringToFront();

            currentAngle += angleSpacing;
        }

    }

    /**
     * Unmuted: a transparent button with a tinted sound icon. Muted: a button filled with the room
     * color, a white mute icon and a highlighted pressed color. The spoken title changes to match.
     */
    private void setMuteButtonStyling() {

        ShadowedCircleButtonAccessibilityDelegate delegate = ShadowedCircleButtonAccessibilityDelegate.get(buttonMute);

        if (publishAudio) {
            buttonMute.icon.setImageResource(R.drawable.icn_midconsult_sound);
            buttonMute.setIconTint(waitingRoomColor);
            buttonMute.setButtonColor(Color.TRANSPARENT);
            buttonMute.setPressedColor(Color.LTGRAY);
            delegate.setUnlocalizedTitle("Mute button.");
        } else {
            buttonMute.icon.setImageResource(R.drawable.icn_midconsult_mute);
            buttonMute.setIconTint(Color.WHITE);
            buttonMute.setButtonColor(waitingRoomColor);
            buttonMute.setPressedColor(Graphics.highlightColor(waitingRoomColor));
            delegate.setUnlocalizedTitle("Mute button, audio is muted.");
        }
    }

    // Used when switching cameras
    private void spinButtonIcon(final ShadowedCircleButton buttonSwitch) {

        // Each spin rotates the icon from 0 to -180 degrees over 250 ms, so it restarts from 0
        // rather than building on the last spin.
        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, -180.0f);
        anim.setDuration(250);
        anim.setInterpolator(new LinearInterpolator());

        anim.start();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                buttonSwitch.icon.setRotation((float) animation.getAnimatedValue());
            }
        });

    }

    /**
     * Reports false before the publisher exists, since no renderer holds a hidden state yet.
     */
    public boolean areControlButtonsHidden() {
        return publisherViewRenderer != null && publisherViewRenderer.areControlButtonsHidden();
    }

    public boolean didUserStartInteraction() {
        return userStartedInteraction;
    }

    /**
     * Runs the hide animation even when the controls are already hidden. It reads the preview's
     * position, so it must only be called after the publisher exists.
     */
    public void hideUserControls() {
        userStartedInteraction = true;
        hideControlButtons();
    }

    public void setWaitingRoomContainer(ViewGroup container) {
        waitingRoomContainer = container;
        // Index 0 puts the waiting room beneath the remote and preview layers.
        videoRoomContainer.addView(container, 0);
    }

    /**
     * Calls made before the session connects are ignored, because there is no publisher yet.
     */
    public void setPublishVideo(boolean publishVideo) {
        if (publisher != null) {
            publisher.setPublishVideo(publishVideo);
        }
    }

    public boolean shouldShowSurvey() {
        return videoSurveyTracker != null && videoSurveyTracker.surveyCriteriaMet();
    }

    /**
     * Plays the shown-to-hidden transition from val 0 to 1 with acceleration. The arc's centre
     * comes from the preview's current position, so it tracks where the preview has been dragged.
     */
    private void hideControlButtons() {

        if (publisherViewRenderer != null) {
            publisherViewRenderer.setControlButtonsHidden(true);
        }

        final float start = buttonsDistanceDp * density;
        final float end = buttonsDistanceDp * density + buttonsAddGap * density;
        final float spacing = getAngleSpacing();
        final float middle = getAngleMiddle();
        final float startAngle = getAngleStart(middle, spacing);

        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.setDuration(ANIM_DURATION_BUTTONS_STATE_TRANSITIONS);
        anim.setInterpolator(new AccelerateInterpolator(1.5f));
        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);

        anim.start();

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                setControlButtonsAnimatedState(val, start, end, spacing, startAngle);
            }
        });

    }

    /**
     * Links each button to its neighbours for TalkBack. The tag marks buttons already handled, so
     * later calls add listeners only to new buttons. The lambda reads buttonsArray when the node
     * is queried, so when help is appended after mute, mute's next neighbour becomes help without
     * setting it again.
     */
    private void configureButtonsAccessibilityFocusOrder() {
        for (int i = 0; i < buttonsArray.size(); i++) {
            final ShadowedCircleButton button = buttonsArray.get(i);

            if (button.getTag(R.id.accessibility_delegate_listener_tag_key) != null) {
                continue;
            }

            final int index = i;
            Function2<View, AccessibilityNodeInfoCompat, Unit> listener = (view, info) -> {

                if (index > 0) {
                    info.setTraversalAfter(buttonsArray.get(index - 1));
                }

                if (index < buttonsArray.size() - 1) {
                    info.setTraversalBefore(buttonsArray.get(index + 1));
                }

                return Unit.INSTANCE;
            };

            AccessibilityUtils.onInitializeAccessibilityNodeInfo(button, listener);
            button.setTag(R.id.accessibility_delegate_listener_tag_key, listener);
        }
    }
}
