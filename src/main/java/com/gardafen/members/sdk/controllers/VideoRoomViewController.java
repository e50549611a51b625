/*
 * Runs the video-visit screen. onStart reads the consult id from hidden fields, looks up and
 * parses the video auth details, checks camera and microphone permission, then builds a
 * VideoRoomManager wired with callbacks for logging, events, strings, stopping and revealing. Once
 * the manager reveals the call, a waiting-room page is built from the first child screen, and a
 * polling service's local broadcasts update its status text or end the call. The shared
 * ApiInstance flags (videoConsultRunning, userInteractionEnabled), the PIN block and the SDK
 * header are changed on entry, and stopOnError, onStop and disconnectSession restore them. The
 * hangup button, Back and the exit dialog all lead to exit actions followed by disconnectSession.
 */
package com.gardafen.members.sdk.controllers;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.internal.StringResource;
import com.gardafen.members.sdk.internal.VideoAuthDetails;
import com.gardafen.members.sdk.internal.VideoEventListener;
import com.gardafen.members.sdk.internal.VideoLogger;
import com.gardafen.members.sdk.internal.VideoRoomManager;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDRequestCodes;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CustomCarouselBase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View controller for the Video Mobile Page for Video Visits.
 */
public final class VideoRoomViewController extends UpcomingConsultViewController {

	public static final String  NAME    = "VideoRoomViewController";
	/**
	 * Looked up by name in setupVideoChat; the upload and help buttons get listeners only when
	 * these screens exist.
	 */
	private Screen              screenImageUpload;
	private Screen              screenHelp;

	/**
	 * The "exitButton" field of the exit dialog, captured in showExitDialog; handleAction compares
	 * by identity to decide whether to disconnect.
	 */
	private Field               exitField;
	/**
	 * True from the start of onStart until the reveal event, stopOnError or a completed disconnect
	 * clears it.
	 */
	public boolean              isLoading;
	// The button which started the video call
	public IndicatorViewActions sender;

	/**
	 * First child screen of this screen; when it stays null, setUpWaitingRoom builds no
	 * waiting-room page.
	 */
	private Screen              waitingRoomScreen;
	private LinearLayout        waitingRoomContainer;
	/**
	 * Assigned only in setUpWaitingRoom, so the receiver null-checks it because broadcasts can
	 * arrive before the page exists.
	 */
	private TextView            waitingRoomStatus;
	private CustomCarouselBase waitingRoomCarousel;
	private VideoRoomManager    videoRoomManager;
	/**
	 * Replaced by the child screen's barColor when that is non-empty, and used as the colour of
	 * the default confirmation's Yes button.
	 */
	private String              waitingRoomColor = "purple";
	/**
	 * Name of the modal opened from the upload or help button; manageSDKCustomHeader hides the
	 * header on dismissal only when the dismissed screen matches it, and then resets it to null.
	 */
	private String modalScreenNameShowing;


	/**
	 * Registered in setWaitingRoomPollingService and unregistered in stopOnError, onStop and
	 * disconnectSession.
	 */
	private BroadcastReceiver consultStatusReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive( Context context, Intent intent ) {
			if( intent != null && intent.getExtras() != null ){
				Bundle extras = intent.getExtras();
				String statusText = extras.getString( "status_text" );
				// Bundle.getInt returns 0 when the key is missing, so such a message only matches
				// a consult whose id is 0.
				int consultId = extras.getInt( "consultation_id" );
				String status  = extras.getString( "consult_status" );

				if( consultId != VideoRoomViewController.this.consultId ){	// Ignore this message as it's not our consult
					return;
				}

				// The status pref is written only together with a non-null status text.
				if( statusText != null && waitingRoomStatus != null ){
					waitingRoomStatus.setText( statusText );
					waitingRoomStatus.setContentDescription( statusText );
					ApiInstance.setPref( "pref_consult_status", status );
				}

				// A terminal status ends the call with no completion action.
				if( status != null && (status.equalsIgnoreCase( "Completed" ) || status.equalsIgnoreCase( "Cancelled" )) ){
					disconnectSession( null );
				}
			}
		}
	};



	// ------------------------------------------------------------------------
	// check required permissions for camera & microphone
	// ------------------------------------------------------------------------
	private void checkPermissions ( final Runnable success, final Runnable failure ){
		// Before API 23 (M), permissions are granted at install time, so no runtime request is
		// needed.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){
			success.run();
		}
		else if( hasVideoPermission() ){
			success.run();
		}
		else if( !mainAct.permissionRequestInProgress() ){
			mainAct.setOnRequestPermissionResultCallback( new RequestPermissionResultCallback(){
				@Override
				public void onPermissionRequestResult( int requestCode, String permissions[],
													   int[] grantResults ){
					// Clear flag that prevents showing PIN Entry prompt so it's still visible
					mainAct.doNotShowPinPrompt = false;

					// The same request code is passed to requestPermissions below; results for
					// any other request are ignored here.
					if( requestCode == TDRequestCodes.VIDEO_PERMISSIONS_REQUEST_CODE ){
						// Every result must be PERMISSION_GRANTED; for example, camera granted but
						// audio denied runs the failure path.
						boolean granted = true;
						for( int res : grantResults ){
							if( res != PackageManager.PERMISSION_GRANTED ){
								granted = false;
							}
						}
						if( granted ){
							success.run();
						}
						else{
							failure.run();
							// The SDK shows no denial message of its own
							if( !Misc.isSdk() ){
								mainAct.showError( ApiInstance.activityHelper.getLocalizedString( "Required permission denied" ) );
							}
						}
					}
				}
			} );
			// Set before the system dialog appears so the pause it causes doesn't raise the PIN
			// prompt; the result callback clears it.
			mainAct.doNotShowPinPrompt = true; // Disable igniting pin prompt when permission is requested
			mainAct.requestPermissions(
				new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
				TDRequestCodes.VIDEO_PERMISSIONS_REQUEST_CODE );
		}
	}


	// ------------------------------------------------------------------------
	// onStart
	// ------------------------------------------------------------------------
	@Override
	public void onStart (){
		super.onStart();
		isLoading = true;
		final FrameLayout videoRoomContainer = (FrameLayout) mainAct.findViewById( R.id.gardafen_video_room_container );
		// A value of -1 means the hidden fields held no consult id.
		consultId = getConsultIdFromHiddenFields();
		Logger.TDLogI( this, "consultId: " + consultId );
		if( consultId != -1 ){
			if( Misc.isSdk() ){	// Note consultId for polling
				// The consult id is narrowed to int for the SDK's polling.
				ApiInstance.pollingConsultId = (int) consultId;
			}
			// A missing lookup or an incomplete parse each end in stopOnError(), which shows the
			// generic connection error.
			final JSONObject videoAuthDetailsJson = getVideoAuthDetails( consultId );
			if( videoAuthDetailsJson != null ){
				final VideoAuthDetails videoAuthDetails = VideoAuthDetails.parse( videoAuthDetailsJson );
				if( videoAuthDetails != null ){
					checkPermissions( new Runnable(){
						@Override
						public void run (){
							// The brand primary colour is used unless the waiting-room child
							// screen supplies a non-empty barColor.
							int color = ColorUtils.brandPrimaryColor( activity );
							if( screenData.childScreens.size() > 0 ){
								waitingRoomScreen = screenData.childScreens.get( 0 );
								if( !waitingRoomScreen.barColor.isEmpty() ){
									waitingRoomColor = waitingRoomScreen.barColor;
									color = ColorUtils.colorForColorString( activity, waitingRoomScreen.barColor );
								}
							}

							// Create the VideoLoggerCaller
							final VideoLogger.VideoLoggerCaller caller = new VideoLogger.VideoLoggerCaller() {
								@Override
								public void submitData(HashMap<String, Object> args) {
									// Log data is dropped when no API instance exists.
									if (ApiInstance.gardafenAPI != null) {
										// Conference statistics go to their own endpoint
										String urlPath = "/video/log";
										if( args.containsKey( "conference_statistic" ) ){
											urlPath = "/api/v2/conference_stats";
										}
										ApiInstance.gardafenAPI.makeApiCall( GardafenAPI.HTTPMethod.POST, urlPath, args,
											false );
									}
								}
							};

							VideoEventListener eventListener = new VideoEventListener(){
								@Override
								public void onEvent( EventType type, String message ){
									// INFO and ERR are also written to the local log, and every
									// event type, including any others, goes to analytics.
									if( type == EventType.INFO ){
										Logger.TDLogI( this, message );
									}
									else if( type == EventType.ERR ){
										Logger.TDLogE( this, message );
									}
									ApiInstance.activityHelper.logEvent( AnalyticsEventType.UI, message );
								}
							};

							StringResource stringResource = new StringResource(){
								@Override
								public String getString( String key ){
									return ApiInstance.activityHelper.getLocalizedString( key );
								}
							};

							// Raised by the manager on failure; it shows the generic error and
							// tears down.
							Runnable stopEvent = new Runnable(){
								@Override
								public void run (){
									stopOnError( true );
								}
							};

							// Only a CallToActionButton sender has its indicator hidden here; any
							// other sender is left alone.
							Runnable hideEvent = new Runnable(){
								@Override
								public void run (){
									if( sender instanceof CallToActionButton ){
										((CallToActionButton) sender).hideActivityIndicatorView();
									}
								}
							};

							// Ends loading: hides the PIN block and re-enables the input that
							// setupVideoChat disabled, then builds the waiting room 500 ms later
							// on the main handler.
							Runnable revealEvent = new Runnable(){
								@Override
								public void run (){
									mainAct.getHandler().postDelayed(new Runnable() {
										@Override
										public void run(){
											setUpWaitingRoom();
										}
									}, 500L ); // 500ms delay before setting up the waiting room
									mainAct.pinBlock.setVisibility( View.GONE );
									isLoading = false;
									ApiInstance.userInteractionEnabled = true;
								}
							};

							// Must be built before setupVideoChat, which registers button
							// listeners on this manager.
							videoRoomManager = new VideoRoomManager.Builder( activity )
								.inContainer( videoRoomContainer )
								.withVideoAuthDetails( videoAuthDetails )
								.withColor( color )
								.withVideoLoggerCaller( caller )
								.withVideoEventListener( eventListener )
								.withStringResource( stringResource )
								.withStopEvent( stopEvent )
								.withRevealEvents( hideEvent, revealEvent )
								.withConsultId( consultId )
								.build();

							// Starts polling and registers the status receiver unless the config
							// disables it.
							setWaitingRoomPollingService();

							setupVideoChat();
							// Stops the main activity's timers.
							mainAct.stopAllTimers();

							// Unlock app when joining Video Visit
							ApiInstance.setPref( "pref_app_lockout", -1L );
						}
					}, new Runnable(){
						// Passes false so no generic error is added; outside the SDK, the
						// permission callback already shows its own denial message.
						@Override
						public void run (){
							// Stop the sender's spinner when permissions fail
							if( sender != null ){
								sender.stopActivityIndicatorView();
							}
							stopOnError( false );
						}
					} );
				}
				else{
					// Unable to parse auth
					Logger.TDLogE( this, "Error: videoAuthDetails missing info" );
					stopOnError();
				}
			}
			else{
				// Unable to find auth
				Logger.TDLogE( this, "Error: videoAuthDetails not found " );
				stopOnError();
			}
		}
		else{
			// Unable to parse consult Id for current API call
			Logger.TDLogE( this, "Error: consultId not found " );
			stopOnError();
		}
	}

	/** Start the waiting room polling service. */
	private void setWaitingRoomPollingService(){

		// These values are required by the waiting room polling service
		if(configurePollingParams() == false) return;	// Service is disabled in config

		// Stored so the polling service can read which consult to poll.
		ApiInstance.setPref( "pref_consult_id", consultId );

		Intent intent = new Intent( mainAct, WaitingRoomPollingService.class );
		// The start time is recorded in prefs just before the service starts, beside the
		// max-polling-time pref written by configurePollingParams.
		ApiInstance.setPref( "pref_waiting_room_polling_start", System.currentTimeMillis() );
		mainAct.startService( intent );

		// Only broadcasts with the "consult_status_intent" action reach consultStatusReceiver.
		LocalBroadcastManager.getInstance( mainAct ).registerReceiver(
			consultStatusReceiver,
			new IntentFilter( "consult_status_intent" )
		);
	}

	/**
	 * Writes the configurations from the back end into shared prefs.
	 * @return (boolean) true if polling is enabled; false if disabled.
	 */
	private boolean configurePollingParams(){
		// When the config is missing or not a JSON object, the defaults are written and polling
		// stays enabled.
		Object config_object = Misc.screenDataObject(screenData, "status_polling_config");
		if ((config_object instanceof JSONObject) == false) {
			ApiInstance.setPref( "pref_polling_config_foreground_delay", 20L );
			ApiInstance.setPref( "pref_polling_config_background_delay", 40L );
			ApiInstance.setPref( "pref_polling_max_time", 120L );
			ApiInstance.setPref( "pref_polling_config_failure_coeff", 3.0F );
			return true;
		}
		JSONObject config = (JSONObject) config_object;
		Logger.TDLogI( this, "WaitingRoomPolling config: "+config );
		boolean pollEnabled = true;
		// A missing "enable" key counts as enabled.
		pollEnabled = config.optBoolean( "enable", pollEnabled);
		if (pollEnabled == false) return false;
		int intervalForeground = 20;
		int intervalBackground = 40;
		int maxTime = 120;
		double failureCoefficientDefault = 3.0;

		intervalForeground = config.optInt( "interval_foreground", intervalForeground);
		intervalBackground = config.optInt( "interval_background", intervalBackground );
		maxTime = config.optInt( "max_polling_time", maxTime);
		// Each key falls back to its own default; for example, {"interval_foreground": 10} gives
		// 10, 40, 120 and 3.0.
		float failureCoefficient = (float) config.optDouble( "failure_coefficient", failureCoefficientDefault);

		ApiInstance.setPref( "pref_polling_config_foreground_delay", intervalForeground );
		ApiInstance.setPref( "pref_polling_config_background_delay", intervalBackground );
		ApiInstance.setPref( "pref_polling_max_time", maxTime);
		ApiInstance.setPref( "pref_polling_config_failure_coeff", failureCoefficient);
		return true;
	}

	// ------------------------------------------------------------------------
	// setupVideoChat - after user gives permission, the video call is ready to start
	// ------------------------------------------------------------------------
	private void setupVideoChat (){
		// Start the video call button spinner if it isn't already running
		if( sender instanceof CallToActionButton ){
			// Starts the spinner and gives the manager the spinner centre as the launch point;
			// input stays disabled until revealEvent turns it back on.
			sender.startActivityIndicatorView();
			VideoRoomManager.setLaunchButtonLocation(((CallToActionButton) sender).getSpinnerCenterLocation());
			ApiInstance.userInteractionEnabled = false;	// Disable the UI until the video session is connected
		}

		// Hide the SDK header
		manageSDKCustomHeader( false );

		// Stays true until stopOnError, onStop or disconnectSession resets it.
		ApiInstance.videoConsultRunning = true;

		// Hangup asks for confirmation rather than disconnecting at once.
		videoRoomManager.setHangupButtonClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ){
				showEndCallConfirmationDialog();
			}
		} );

		screenImageUpload = ApiInstance.data.getScreenByName( "ImageUploadInfo" );
		if( screenImageUpload != null ){
			videoRoomManager.setUploadButtonClickListener( new View.OnClickListener(){
				@Override
				public void onClick( View v ){
					BaseViewController controller = Screen.loadScreenByName( activity, screenImageUpload.name );
					// Carries this request's member_id over to the upload screen's request.
					if( urlRequest.params.containsKey( "member_id" ) ){
						controller.urlRequest.params.put( "member_id", urlRequest.params.get( "member_id" ) );
					}
					// Records the modal name so onModalDismissed can match it, shows the header
					// above the modal and pauses video publishing until no modal remains.
					modalScreenNameShowing = screenImageUpload.name;
					manageSDKCustomHeader( true );	// Make header visible for modal page
					mainAct.navigationController.getTopController().navigationController.showModalScreen( controller, null );
					videoRoomManager.setPublishVideo( false );
				}
			} );
		}

		screenHelp = ApiInstance.data.getScreenByName( "ConsultationHelpModal" );
		if( screenHelp != null ){
			videoRoomManager.setHelpButtonClickListener( new View.OnClickListener(){
				@Override
				public void onClick( View v ){
					// Reuses the activity's controller registered for the screen's osController
					// key and gives it the help screen's data.
					BaseViewController controller = mainAct.viewControllers.get( screenHelp.osController );
					controller.screenData = screenHelp;
					modalScreenNameShowing = screenHelp.name;
					manageSDKCustomHeader( true );	// Make header visible for modal page
					mainAct.navigationController.getTopController().navigationController.showModalScreen( controller, null );
					videoRoomManager.setPublishVideo( false );
				}
			} );
		}
	}

	// ------------------------------------------------------------------------
	// manageSDKCustomHeader - If we have a custom header, display it as an overlay on top of the app
	// ------------------------------------------------------------------------
	private void manageSDKCustomHeader( boolean move ){
		manageSDKCustomHeader( move, null );
	}

	/**
	 * With move true, the header is shown and the main container is pushed down by the header's
	 * layout height. With move false, the header is hidden only when screenName or the tracked
	 * name is null or the two match: tracked "ConsultationHelpModal" with dismissed
	 * "ImageUploadInfo" leaves it in place.
	 */
	private void manageSDKCustomHeader( boolean move, String screenName ){
		if( ApiInstance.headerView == null ){
			return;
		}

		if( move ){
			ApiInstance.headerView.setVisibility( View.VISIBLE );
			int margin = ApiInstance.headerView.getLayoutParams().height;
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)mainAct.mainLayoutContainer.getLayoutParams();
			marginLayoutParams.topMargin = margin;
		}
		else if( screenName == null || modalScreenNameShowing == null || screenName.equals( modalScreenNameShowing ) ){
			ApiInstance.headerView.setVisibility( View.GONE );
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)mainAct.mainLayoutContainer.getLayoutParams();
			marginLayoutParams.topMargin = 0;
			modalScreenNameShowing = null;
		}
	}

	// ------------------------------------------------------------------------
	// stopOnError - when error occurred. turn off spinner on button.
	//	and close the view if possible
	// ------------------------------------------------------------------------
	private void stopOnError (){
		// The no-argument form always shows the generic connection error.
		stopOnError( true );
	}

	/**
	 * Undoes what onStart and setupVideoChat changed: spinner, receiver, header, PIN block, shared
	 * flags and the activity's reference to this controller.
	 */
	private void stopOnError ( boolean error ){
		if( error ){
			mainAct.showError( ApiInstance.activityHelper.getLocalizedString( "Error connecting to video call. Please try again later." ) );
		}

		if( sender != null ){
			sender.stopActivityIndicatorView();
		}
		LocalBroadcastManager.getInstance( mainAct ).unregisterReceiver( consultStatusReceiver );
		manageSDKCustomHeader( true );

		mainAct.pinBlock.setVisibility( View.VISIBLE );
		ApiInstance.videoConsultRunning = false;
		mainAct.activityDetected();
		activity.videoRoomViewController = null;
		isLoading = false;
		ApiInstance.userInteractionEnabled = true;

		// If failure during SDK standalone activity Video Call, finish() Activity
		if( Misc.isSdk() && Misc.isSdkStandaloneActivity( mainAct ) ){
			mainAct.finish();
		}
	}

	// ------------------------------------------------------------------------
	// onStop - from Activity - reset the video running flag
	// ------------------------------------------------------------------------
	@Override
	public void onStop (){
		// Unregisters the status receiver and clears videoConsultRunning, but leaves the session
		// to disconnectSession.
		super.onStop();
		LocalBroadcastManager.getInstance( mainAct ).unregisterReceiver( consultStatusReceiver );
		ApiInstance.videoConsultRunning = false;
		mainAct.activityDetected();
	}

	// ------------------------------------------------------------------------
	// showEndCallConfirmationDialog - asks the user if they want to leave the video visit
	// ------------------------------------------------------------------------
	private void showEndCallConfirmationDialog(){
		// Use the screen's exit dialog if present
		for (TDDialog dialog : screenData.dialogs) {
			if (dialog.getName().equals("exitDialog")) {
				showExitDialog(dialog);
				return;
			}
		}

		// Otherwise show a default confirmation alert that also runs "exit_actions"
		java.util.ArrayList<Field> fieldArrayList = new java.util.ArrayList<Field>();
		// Only the Yes button is a field; the No choice is the alert's cancel title.
		Field btnYes = new Field();
		btnYes.title = mainAct.getString( android.R.string.yes );
		btnYes.color = waitingRoomColor;
		btnYes.image = "icn-ok";
		btnYes.clickActionListener = new ClickActionListener(){
			@Override
			public void onFieldClicked( Field field ){
				mainAct.dismissAlertView( true );
				// Exit actions run before the session is torn down.
				runVideoRoomExitActions();
				disconnectSession( null );
			}
		};
		fieldArrayList.add( btnYes );

		mainAct.showAlertView( null, null, ApiInstance.activityHelper.getLocalizedString(
			"Are you sure you want to leave this Video visit?" ), mainAct.getString( android.R.string.no ),
			fieldArrayList, false, null );
	}



	// ------------------------------------------------------------------------
	// showExitDialog - shows dialog telling them they can be called back & asks if they want to end
	// ------------------------------------------------------------------------
	private void showExitDialog (TDDialog exitDialog){
		// Get the pointer to the OK button in the dialog so we can toggle it
		for( Field btn : exitDialog.getFields() ){
			// Only the first field named "exitButton" is kept.
			if( btn.name.equals( "exitButton" ) ){
				exitField = btn;
				break;
			}
		}

		if (exitField != null) {
			// Without a survey, the button's action becomes "dismiss"; this edits the dialog's
			// field in place, so the change stays for later showings.
			if (!videoRoomManager.shouldShowSurvey()){
				exitField.action.value = "dismiss";
			}
		}

		// Passing this controller routes the dialog's button clicks to handleAction below.
		mainAct.showDialog( this, exitDialog );
	}

	// ------------------------------------------------------------------------
	// handleAction - override to disconnect when OK selected on exit dialog
	// ------------------------------------------------------------------------
	@Override
	public void handleAction( Action action, Field field ){
		// if the button clicked is the OK button, then disconnect
		if( exitField != null && exitField == field ){
			runVideoRoomExitActions(); // Also run the "exit_actions" if present
			disconnectSession( null );
		}

		super.handleAction( action, field );
	}

	// Runs the actions listed under "exit_actions" in the screen data, if present
	private void runVideoRoomExitActions() {
		// Each entry is parsed as an action; entries that yield no action are skipped.
		Object exitActions = Misc.screenDataObject( screenData, "exit_actions" );
		if( exitActions instanceof JSONArray ){
			JSONArray jsonActions = ( JSONArray )exitActions;
			for( int i = 0; i < jsonActions.length(); i++ ){
				JSONObject jsonAction = jsonActions.optJSONObject( i );
				Action action = ScreenParser.parseAction( jsonAction );
				if( action != null ){
					Logger.TDLogI( this, "Video room exit action: " + action );
					handleAction( action, null, true );
				}
			}
		}
	}

	@Override
	public void onActivityPaused(){
		super.onActivityPaused();

		// Forwards the pause only once the manager has been built.
		if( videoRoomManager != null ){
			videoRoomManager.onPause();
		}
	}

	public void disconnectSession( final Runnable completionAction ){
		// Before the manager disconnects, the receiver is removed, the PIN block is shown again,
		// focus and accessibility on the root container are restored, and input is disabled until
		// the manager's callback re-enables it.
		LocalBroadcastManager.getInstance( mainAct ).unregisterReceiver( consultStatusReceiver );
		mainAct.pinBlock.setVisibility( View.VISIBLE );	// Re-show PIN block during disconnect

		if( mainAct.navigationController != null ){
			mainAct.navigationController.getRootContentContainer().setDescendantFocusability( ViewGroup.FOCUS_BEFORE_DESCENDANTS );
			mainAct.navigationController.getRootContentContainer().setImportantForAccessibility( View.IMPORTANT_FOR_ACCESSIBILITY_AUTO );
		}

		ApiInstance.userInteractionEnabled = false;
		manageSDKCustomHeader( true );

		if( videoRoomManager != null ){
			// The callback runs once the manager has finished disconnecting.
			videoRoomManager.disconnectSession( new Runnable() {
			@Override
			public void run(){
				// If standalone SDK activity has hosted a Video Visit, it's now time to finish() the Activity
				if( Misc.isSdk() && Misc.isSdkStandaloneActivity( mainAct ) ){
					// The visit is over and input comes back for the SDK's next screens, as stopOnError does
					ApiInstance.videoConsultRunning = false;
					ApiInstance.userInteractionEnabled = true;
					mainAct.finish();
					mainAct.overridePendingTransition(R.anim.gardafen_still0, R.anim.gardafen_still0);
					return;
				}
				// Elsewhere, completionAction runs first, then the controller reference and shared
				// flags are reset.
				if( completionAction != null ){
						completionAction.run();
					}

					activity.videoRoomViewController = null;
					ApiInstance.videoConsultRunning = false;
					mainAct.activityDetected();
					isLoading = false;
					ApiInstance.userInteractionEnabled = true;
				}
				} );
			}
		}

	@Override
	public void onActivityResumed(){
		super.onActivityResumed();

		// Permission is checked again on every resume; the session resumes when granted, and a
		// denial disconnects only if a manager exists.
		checkPermissions( new Runnable(){
			@Override
			public void run(){
				if( videoRoomManager != null ){
					videoRoomManager.onResume();
				}
			}
		}, new Runnable(){
			@Override
			public void run(){
				if( videoRoomManager != null ){
					disconnectSession( null );
				}
			}
		} );
	}

	private void setUpWaitingRoom() {
		// Stops the button spinner once the call is revealed.
		if( sender != null ) {	// If video chat has resumed, stop showing button spinner
			sender.stopActivityIndicatorView();
		}

		// Converts dp to pixels; with density 2.0, the 20 dp margins below become 40 px.
		final float density = mainAct.getResources().getDisplayMetrics().density;

		if( waitingRoomScreen == null ){
			return;
		}

		// Root LinearLayout for TDPage
		waitingRoomContainer = new LinearLayout( activity );
		waitingRoomContainer.setOrientation( LinearLayout.VERTICAL );
		waitingRoomContainer.setBackgroundColor( Color.WHITE );
		// Starts fully transparent and fades in after the first layout.
		waitingRoomContainer.setAlpha(0);
		waitingRoomContainer.setLayoutParams(
			new FrameLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
		videoRoomManager.setWaitingRoomContainer(waitingRoomContainer);

		for( Field f : waitingRoomScreen.fields ){
			// Fields whose params contain "TDFieldOptionIgnore" get no view.
			if( f.params.contains( "TDFieldOptionIgnore" ) ){
				continue;
			}

			// Views are created through the inherited field builder and appended to the container.
			createViewForField( waitingRoomContainer, null, f );

			if( f.view != null && f.view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ){

				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) f.view.getLayoutParams();

				// Set the layout
				// The logo...
				if( f.name.equals( "gardafenLogo" ) ){
					// Fields without MarginLayoutParams keep their default layout.
					layoutParams.topMargin = Math.round( 20 * density );
				}
				// The consult text
				else if( f.name.equals( "consultStateText" ) && (f.view instanceof TextView) ){
					// Kept so consultStateText can be updated by consultStatusReceiver.
					waitingRoomStatus = (TextView) f.view;
					waitingRoomStatus.setGravity( Gravity.CENTER );
					waitingRoomStatus.setText( ApiInstance.activityHelper.getLocalizedString( "Loading your visit status..." ) );
					waitingRoomStatus.setContentDescription( ApiInstance.activityHelper.getLocalizedString( "Loading your visit status..." ) );

					// Move accessibility focus from the status text to the publisher view
					if (videoRoomManager != null){
						// Forward and down focus move from the status text to the publisher view.
						int publisherViewId = videoRoomManager.getPublisherViewId();
						waitingRoomStatus.setNextFocusForwardId(publisherViewId);
						waitingRoomStatus.setNextFocusDownId(publisherViewId);
					}
					// Left and up point at the view itself, so focus can't leave in those
					// directions.
					waitingRoomStatus.setNextFocusLeftId(waitingRoomStatus.getId());
					waitingRoomStatus.setNextFocusUpId(waitingRoomStatus.getId());
					// Announces the status text 800 ms after setup.
					mainAct.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							waitingRoomStatus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
						}
					}, 800L);

					layoutParams.topMargin = Math.round( 20 * density );
					layoutParams.bottomMargin = 0;
				}
				else if (f.view instanceof CustomCarouselBase){
					waitingRoomCarousel = (CustomCarouselBase) f.view;
					waitingRoomCarousel.setOnScrollListener(new CustomCarouselBase.OnScrollListener() {
						@Override
						public void onScroll() {
							// Scrolling the carousel hides the call controls unless the user has
							// already started interacting with them.
							if (!videoRoomManager.didUserStartInteraction()){
								videoRoomManager.hideUserControls();
							}
						}
					});
				}
			}
		}

		// The listener removes itself, so the 750 ms fade runs only on the first layout.
		waitingRoomContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				ValueAnimator fadeAnim = ValueAnimator.ofFloat(0, 1);

				fadeAnim.setDuration(750);
				fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						waitingRoomContainer.setAlpha((Float)animation.getAnimatedValue());
					}
				});
				fadeAnim.start();

				waitingRoomContainer.removeOnLayoutChangeListener(this);
			}
		});
	}

	/**
	 * A first Back hides visible controls; with the controls hidden, Back asks to end the call.
	 */
	public void onBackPressed() {
		// Pressing Back button when UI controls are displayed should hide them
		if (videoRoomManager != null && !videoRoomManager.areControlButtonsHidden()) {
			videoRoomManager.hideUserControls();
		} else {
			showEndCallConfirmationDialog();
		}
	}

	public void onModalDismissed(String screenName) {
		final boolean shouldShowSdkHeader;
		// Video publishing resumes only when no modal is left showing; in both branches the header
		// is requested hidden, subject to the name match in manageSDKCustomHeader.
		boolean showsModal = mainAct.navigationController.getTopController().navigationController.showingModalScreen();
		if (showsModal) {
			// Another modal is still showing, hide the SDK header
			shouldShowSdkHeader = false;
		} else {
			// No modals, so re-publish video and hide SDK header.
			if (videoRoomManager != null) {
				videoRoomManager.setPublishVideo(true);
			}
			shouldShowSdkHeader = false;
		}
		manageSDKCustomHeader( shouldShowSdkHeader, screenName );
	}

	@Override
	public void onConfigurationChanged() {
		// Only direct children of the waiting-room container that implement FieldValueHandler are
		// notified.
		if (waitingRoomContainer != null) {
			for (int i = 0; i < waitingRoomContainer.getChildCount(); i++) {
				View v = waitingRoomContainer.getChildAt(i);
				if (v instanceof FieldValueHandler) {
					((FieldValueHandler) v).onConfigurationChanged();
				}
			}
		}
	}
}
