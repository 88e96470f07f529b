package com.gardenix.GardeNix.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans a wash QR code with the camera and activates the wash. Depending on the POS type in the
 * arguments, activation is either one synchronous request, or a trigger request followed by
 * periodic status polling.
 */
public class CarWashServicesQrCodeAutomaticScanFragment extends Fragment
{
	private SurfaceView m_oCameraView;
	TextView m_oQrCodeView;
	private CameraSource m_oCameraSource;
	private BarcodeDetector m_oBarcodeDetector;
	Context m_oContext;
	private boolean m_bDisplayedModalDialog = false;
	private boolean m_bDisplayedTimeoutAlert = false;

	// Used to support QR Code Status Dialog
	TextView m_oResponseMessage;
	ProgressBar m_oProgressSpinner;
	Button m_oButtonClose;
	boolean m_bWashActivationSuccess = false;
	String m_sTransactionId = "";
	Timer m_oTimer;


	@Override
	public void onAttach(@NonNull Context oContext)
	{
		super.onAttach(oContext);
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Context)...");

		// Both overloads store the context, so m_oContext is set whichever one the platform calls.
		onAttachToContext(oContext);
	}


	@Override
	public void onAttach(@NonNull Activity oActivity)
	{
		super.onAttach(oActivity);
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Activity)...");

		onAttachToContext(oActivity);
	}


	private void onAttachToContext(Context oContext)
	{
		m_oContext = oContext;
	}


	@Override
	public void onCreate(Bundle oSavedInstanceState)
	{
		super.onCreate(oSavedInstanceState);
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreate...");
	}


	@Override
	public View onCreateView(LayoutInflater oLayoutInflater, ViewGroup oViewGroup, Bundle oSavedInstanceState)
	{
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreateView...");

		return oLayoutInflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic_scan, oViewGroup, false);
	}


	@Override
	public void onViewCreated(View oView, Bundle oBundle)
	{
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onViewCreated...");

		// The arguments must hold a HashMap under "BUNDLE_PARAMETERS_MAP" that includes the POS
		// type. Without it, the log line below throws.
		final HashMap oParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		Log.i("INFO", "Order Reference ID [" + oParametersMap.get("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID") + "], Program ID [" + oParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID") + "], Program Name [" + oParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_NAME") + "], POS Type [" + oParametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE") + "]");

		final Button oButtonClose = (Button) oView.findViewById(R.id.button_close);
		oButtonClose.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.i("INFO", "Pressed CLOSE...");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, oParametersMap);
				}
			}
		);

		boolean bGooglePlayServicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(m_oContext) == ConnectionResult.SUCCESS);
		String sDebugMessage = "Inside CarWashServicesQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + bGooglePlayServicesAvailable + "]... ";

		m_oCameraView = (SurfaceView) oView.findViewById(R.id.live_camera_view);
		m_oQrCodeView = (TextView) oView.findViewById(R.id.text_qrcodevalue);

		// Initially hide the camera preview. The camera preview gets displayed after the camera permission has been granted
		m_oCameraView.setVisibility(View.INVISIBLE);

		// When constructing a BarcodeDetector, description of the supported barcode formats should be passed to the Builder
		m_oBarcodeDetector = new BarcodeDetector.Builder(m_oContext).setBarcodeFormats(Barcode.QR_CODE).build();

		// *** BEGIN: Adjust Camera Positioning ***

		// Get handle to the default Display, then create a DisplayMetrics object and populate it with the display's properties
		DisplayMetrics oDefaultDisplayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(oDefaultDisplayMetrics);

		// Since camera's width is longer than its height, we switch measurements
		int iCameraWidth = oDefaultDisplayMetrics.heightPixels;
		int iCameraHeight = oDefaultDisplayMetrics.widthPixels;

		// Frames from this source are passed to m_oBarcodeDetector. The requested size is a
		// preference, and the library picks a supported size close to it.
		m_oCameraSource = new CameraSource.Builder(m_oContext, m_oBarcodeDetector)
			.setRequestedPreviewSize(iCameraWidth, iCameraHeight)
			.setAutoFocusEnabled(true)
			.build();

		sDebugMessage += "Camera Window Height [" + iCameraWidth + " px]... Camera Window Width [" + iCameraHeight + " px]... ";

		// *** END: Adjust Camera Positioning ***


		// Set the QR Code Barcode Detector Processor
		m_oBarcodeDetector.setProcessor
		(
			new Detector.Processor<Barcode>()
			{
				@Override
				public void release()
				{
				}


				@Override
				public void receiveDetections(@NonNull Detector.Detections<Barcode> oDetections)
				{
					// receiveDetections is called on the detector's processing thread, not the
					// main thread. That is why all view and dialog work below goes through
					// runOnUiThread.
					final SparseArray<Barcode> oQrCodes = oDetections.getDetectedItems();

					if (oQrCodes.size() == 0)
					{
						// No QR Codes Detected, Do Nothing Since This Method Keeps On Firing Until QR Codes Are Detected
					}
					else
					{
						synchronized (m_oContext)
						{
							// When several codes are in frame, only the entry at index 0 of the
							// SparseArray is used.
							final String sQrCodeId = oQrCodes.valueAt(0).rawValue;

							Log.i("INFO", "QR Code Detected... Value [" + sQrCodeId + "]");

							// If The QR Code Text Contains The Wash QR Code Keyword, Extract the Wash QR Code ID
							String sExtractedQrCodeId = sQrCodeId;
							if (sQrCodeId.contains("carwashqrcode_"))
							{
								final String[] sQrCodeIdParts = sQrCodeId.split("carwashqrcode_");
								sExtractedQrCodeId = sQrCodeIdParts[sQrCodeIdParts.length - 1];
								Log.i("INFO", "Extracted Numeric QR Code from URL [" + sExtractedQrCodeId + "]");
							}

							// getActivity() is null once the fragment is detached, so detections
							// arriving after that are dropped.
							if (getActivity() != null)
							{
								// Nothing in this class sets this flag back to false. After the
								// first accepted code, every later detection from this fragment
								// instance is ignored.
								if (m_bDisplayedModalDialog == false)
								{
									final String sFinalQrCodeId = sExtractedQrCodeId;

									// Views, dialogs and the request queue are touched from here,
									// so this work must run on the main thread.
									getActivity().runOnUiThread
									(
										new Runnable()
										{
											@Override
											public void run()
											{
												Log.i("INFO", "Execute Code on Main Thread");

												// Frames that passed the check above before an earlier
												// runnable set the flag are dropped here.
												if (m_bDisplayedModalDialog == true)
												{
													return;
												}

												// Play QR Code Detected Sound
												final ToneGenerator oToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
												// The tone plays for 150 ms, and the generator is released after it.
												oToneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
												new Handler(Looper.getMainLooper()).postDelayed
												(
													new Runnable()
													{
														@Override
														public void run()
														{
															oToneGenerator.release();
														}
													},
													200
												);

												m_oQrCodeView.setText("QR Code Detected");

												String sQrTimeoutSeconds;
												// The app content must contain a "styles" object for
												// the timeout setting to be read.
												JSONObject oAppStylesContent = AppManager.getInstance().appContent.optJSONObject("styles");
												sQrTimeoutSeconds = oAppStylesContent.optString("singleWashQrCodeTimeoutSeconds");
												// *NOTE: A value of 0 for sQrTimeoutSeconds means that QR code timeouts are disabled
												if (sQrTimeoutSeconds.isEmpty() == false && Double.valueOf(sQrTimeoutSeconds) > 0)
												{
													// Check to see if the QR code has timed out
													SharedPreferences oSharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
													long iCheckInTimestamp = oSharedPreferences.getLong("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0L);
													// Example: a check-in at 1,700,000,000,000 ms with
													// "900" seconds gives a threshold of
													// 1,700,000,900,000 ms, which is 15 minutes later.
													long iTimeoutThreshold = iCheckInTimestamp + (Long.valueOf(sQrTimeoutSeconds) * 1000); // Seconds converted to milliseconds

													long iCurrentTimestamp = System.currentTimeMillis();
													Log.i("INFO", "QR Timeout Seconds [" + sQrTimeoutSeconds + "], Check In Timestamp [" + iCheckInTimestamp + "], Timeout Threshold [" + iTimeoutThreshold + "], Current Timestamp [" + iCurrentTimestamp + "]");

													// A stored timestamp of 0 means no check-in time is
													// recorded, since resetStoredParameters() writes 0
													// after a successful activation. In that case the
													// timeout is not enforced.
													if (iCheckInTimestamp > 0 && iTimeoutThreshold < iCurrentTimestamp)
													{
														// QR Code has timed out
														if (m_bDisplayedTimeoutAlert == false)
														{
															// The timeout alert has NOT been displayed, so display it
															m_bDisplayedTimeoutAlert = true;

															Log.i("INFO", "Display Timeout Alert");

															AlertDialog oTimeoutAlert = new AlertDialog.Builder(m_oContext).create();
															oTimeoutAlert.setTitle("Please Check In Again");
															oTimeoutAlert.setMessage("\nSince your wash purchase happened some time ago, you will need to check in again so we can verify your location.\n\nYour unredeemed purchase is saved and can be redeemed after you check in again.");

															oTimeoutAlert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
															{
																public void onClick(DialogInterface dialog, int which)
																{
																	dialog.dismiss();
																	((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
																}
															});
															oTimeoutAlert.show();

															// Returning here skips the purchase dispatch below.
															return;
														}
													}
												}
												// Once the timeout alert has been shown, this flag
												// stays true for this fragment instance, so later
												// detections never start a purchase.
												if (m_bDisplayedTimeoutAlert == false)
												{
													// QR Code has NOT timed out and the user has not already been notified of this fact, so allow QR code processing code to execute

													// Lock the modal dialog display mechanism so that new QR codes read underneath the present modal dialog
													// are not allowed to be systematically read by overwriting the QR Code information and the dialog information
													m_bDisplayedModalDialog = true;

													// Invoke web service to initiate QR Code purchase
													String sPOSType = (String)oParametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");
													if (sPOSType.equals("exacta"))
													{
														// EXACTA Wash QR Code Processing is ASYNCHRONOUS
														processAutomaticWashQrCodePurchaseAsynchronous(sFinalQrCodeId);
													}
													else if (sPOSType.equals("unitec"))
													{
														// UNITEC Wash QR Code Processing is ASYNCHRONOUS
														processAutomaticWashQrCodePurchaseAsynchronous(sFinalQrCodeId);
													}
													else if (sPOSType.equals("washddi"))
													{
														// WashDDI Wash QR Code Processing is SYNCHRONOUS
														processAutomaticWashQrCodePurchaseSynchronous(sFinalQrCodeId);
													}
													else
													{
														// Default to SYNCHRONOUS processing
														processAutomaticWashQrCodePurchaseSynchronous(sFinalQrCodeId);
													}
												}
											}
										}
									);
								}
							}
						}
					}
				}
			}
		);

		sDebugMessage += "Barcode Detector Is Operational [" + m_oBarcodeDetector.isOperational() + "]... ";

		// Check if the Barcode Detector is ready for use
		if (m_oBarcodeDetector.isOperational() == false)
		{
			Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

			boolean bHasLowStorage = false;

			// Check for low storage in order to prevent the Barcode Detector dependencies from downloading
			IntentFilter oLowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
			// Registering a null receiver only returns the current sticky broadcast for this
			// action. A non-null result means the low-storage condition is currently in effect.
			if (getActivity().registerReceiver(null, oLowStorageFilter) != null)
			{
				bHasLowStorage = true;
			}
			sDebugMessage += "Has Low Storage [" + bHasLowStorage + "]... ";

			if (bHasLowStorage == true)
			{
				Toast.makeText(m_oContext, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();

				Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
			}
		}

		// Configure camera, which will request permission, and if permission already granted, will display the camera preview
		configureCamera();
	}


	@Override
	public void onStart()
	{
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStart...");

		super.onStart();
	}


	@Override
	public void onStop()
	{
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStop...");

		super.onStop();
	}


	@Override
	public void onDetach()
	{
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onDetach...");

		super.onDetach();

		m_oContext = null;

		// The camera source is released only on detach; surfaceDestroyed only stops it.
		m_oCameraSource.release();

		// Stop Periodic Task
		stopTimer();
	}


	private void configureCamera()
	{
		boolean bPermissionGranted = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
			// In older versions of Android (below Android 6.0 Marshmallow) the camera permission is granted
			// when the app is installed, so there is no runtime permission to request.
			bPermissionGranted = true;
        }
        else if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
			// Permission has already been granted previously
			bPermissionGranted = true;
        }
		else
		{
			// Must request the permission since it has not yet been granted
			bPermissionGranted = false;
		}

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + bPermissionGranted  + "]");

		if (bPermissionGranted == true)
		{
			// Display Camera Preview
			displayCameraPreview();
		}
		else
		{
			// Request permission, which eventually invokes onRequestPermissionsResult()
			requestPermissions(new String[] {Manifest.permission.CAMERA}, 50000);
		}
	}


	private void displayCameraPreview()
	{
		Log.i("INFO", "Display Camera Preview");

		// The callback is registered before the view is made visible, so it is in place when the
		// surface is created and surfaceCreated can start the camera.
		m_oCameraView.getHolder().addCallback
		(
			new SurfaceHolder.Callback()
			{
				@Override
				public void surfaceCreated(SurfaceHolder oSurfaceHolder)
				{
					Log.i("INFO", "Camera Surface Created...");

					try
					{
						// Below Android 6.0 Marshmallow the camera permission is granted at install time; otherwise
						// the camera is only started if the permission has been granted by the user
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                        {
							Log.i("INFO", "Camera Source Start");

							m_oCameraSource.start(m_oCameraView.getHolder());
                        }
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}


				@Override
				public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
				{
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder surfaceHolder)
				{
					// Stopping here frees the camera whenever the preview surface goes away.
					m_oCameraSource.stop();
				}
			}
		);

		// Display the corresponding UI elements for the camera
		m_oCameraView.setVisibility(View.VISIBLE);
	}


	private void displayQrCodeStatusDialog()
	{
		Log.i("INFO", "Display QR Code Status Dialog");

		// Play Dialog Open Sound
		getView().playSoundEffect(SoundEffectConstants.CLICK);

		final AlertDialog oQrCodeStatusDialog = new AlertDialog.Builder(m_oContext).create();
		final View oView = getActivity().getLayoutInflater().inflate(com.gardenix.GardeNix.R.layout.dialog_qr_code_status, null);
		oQrCodeStatusDialog.setView(oView);

		// While this dialog is being displayed, disable dismiss by clicking outside the dialog
		oQrCodeStatusDialog.setCancelable(false);
		oQrCodeStatusDialog.setCanceledOnTouchOutside(false);

		// These are kept in fields so the response listeners and polled status updates can change
		// the open dialog. Both purchase paths call displayQrCodeStatusDialog() before sending
		// their request, so the fields are set before any response arrives.
		m_oResponseMessage = oView.findViewById(R.id.qr_code_status_description);

		m_oProgressSpinner = oView.findViewById(R.id.progress_spinner_qr_code_status);
		m_oProgressSpinner.setVisibility(View.VISIBLE);

		m_oButtonClose = oView.findViewById(R.id.button_qr_code_status_close);
		m_oButtonClose.setVisibility(View.GONE);
		m_oButtonClose.setOnClickListener
		(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.i("INFO", "Pressed CLOSE");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					oQrCodeStatusDialog.dismiss();

					// The stored outcome decides where the user is sent after closing the dialog.
					if (m_bWashActivationSuccess == true)
					{
						// The user has just successfully selected a machine that will then get activated.
						String sStyles_Single_Wash_Claim_Ticket_Navigation_Enabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableSingleWashClaimTicketNavigation");
						// Only the exact value "Y" enables direct navigation to the claim tickets.
						if (sStyles_Single_Wash_Claim_Ticket_Navigation_Enabled.isEmpty() == false && sStyles_Single_Wash_Claim_Ticket_Navigation_Enabled.equals("Y") == true)
						{
							// Navigate directly to the Claim Ticket tab when the app is configured to do just that
							((TabsActivity)getActivity()).displayFragment("CarWashClaimTickets", "", false, null);
						}
						else
						{
							// Programmatically Imitate User Clicking on the First Tab
							LinearLayout oFirstBottomTab = (LinearLayout)((TabsActivity)getActivity()).getBottomButtonBar().getChildAt(0);
							String sFragmentId = ((TabsActivity.MenuItem)oFirstBottomTab.getTag()).getFragmentId();
							String sMenuItemId = ((TabsActivity.MenuItem)oFirstBottomTab.getTag()).getMenuItemId();
							((TabsActivity)getActivity()).highlightSelectedTab(sMenuItemId);
							((TabsActivity)getActivity()).displayFragment(sFragmentId, "", false, null);
						}
					}
					else
					{
						// The machine was NOT activated, so navigate back to the Scan Single Wash Via QR Code page
						// so that the user can scan another QR code and try again
						HashMap oParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
						((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, oParametersMap);
					}
				}
			}
		);

		oQrCodeStatusDialog.show();
	}


	private void resetStoredParameters()
	{
		Log.i("INFO", "Reset Stored Parameters");

		// After a successful machine activation, reset the stored order parameters to empty defaults
		SharedPreferences oSharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor oSharedPreferencesEditor = oSharedPreferences.edit();
		oSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
		oSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
		oSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
		oSharedPreferencesEditor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");

		// Reset the store visit check in time back to 0
		oSharedPreferencesEditor.putLong("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0);

		// commit() writes synchronously, so the cleared values are saved before the user navigates
		// away.
		oSharedPreferencesEditor.commit();
	}


	// Start Periodic Task
	private void startTimer()
	{
		Log.i("INFO", "Start Timer");

		// This guard keeps a second call from scheduling a second polling timer.
		if (m_oTimer == null)
		{
			m_oTimer = new Timer();

			/* Task Scheduling */
			TimerTask oRepeatedTask = new TimerTask()
			{
				@Override
				public void run()
				{
					getTransactionStatus();
				}
			};

			// The first poll runs 1.5 s after the start, then at 3.0 s, 4.5 s and so on. Each tick
			// sends a new request without waiting for the previous one. Polling stops only when a
			// status reports transactionComplete "Y", or in onDetach.
			m_oTimer.schedule(oRepeatedTask, 1500, 1500);// Starting after 1.5 seconds wait time and going off every 1.5 seconds
		}
	}


	// Stop Periodic Task
	private void stopTimer()
	{
		Log.i("INFO", "Stop Timer");

		if (m_oTimer != null)
		{
			// Cancelling stops future ticks, but a status request already queued can still deliver
			// a response.
			m_oTimer.cancel();
			m_oTimer = null;
		}
	}


	// Asynchronous Automatic Wash Machine Activation - Handles each transaction status polled from the web service
	private void processTransactionStatusUpdate(final JSONObject oJsonObject)
	{
		Log.i("INFO", "Process Transaction Status Update");

		if (getActivity() != null)
		{
			// The update changes dialog views, so it is posted to the main thread.
			getActivity().runOnUiThread
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						Log.i("INFO", "UI Thread Run Method");

						final String sTransactionComplete = oJsonObject.optString("transactionComplete");
						final String sResponseMessage = oJsonObject.optString("responseMessage");
						// Only the exact string "Y" counts as success. A missing field reads as ""
						// and counts as failure.
						final boolean bWashActivationSuccess = oJsonObject.optString("washActivationSuccess").equals("Y") ? true : false;

						// Display the response message in the QR Code Status Dialog
						m_oResponseMessage.setText(sResponseMessage);

						// Until the transaction is complete, only the message text changes. The
						// spinner stays up and polling continues.
						if (sTransactionComplete.equals("Y"))
						{
							m_bWashActivationSuccess = bWashActivationSuccess;

							// Hide the progress spinner and show the close button once the wash machine activation has completed
							m_oProgressSpinner.setVisibility(View.GONE);
							m_oButtonClose.setVisibility(View.VISIBLE);

							if (m_bWashActivationSuccess == true)
							{
								// After a successful machine activation, reset the stored order parameters
								resetStoredParameters();
							}

							// Stop periodic task
							stopTimer();
						}
					}
				}
			);
		}
	}


    @Override
    public void onRequestPermissionsResult(int iRequestCode, String[] sPermissions, int[] iGrantResults)
    {
        super.onRequestPermissionsResult(iRequestCode, sPermissions, iGrantResults);

        Log.i("INFO", "Got Request Permission Result");

        switch (iRequestCode)
        {
            case 50000:
            {
				// Request Code 50000 Is For CAMERA Permission
                if (iGrantResults.length > 0 && iGrantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.i("INFO", "Permission for CAMERA Granted");

					if (getActivity() != null)
					{
						getActivity().runOnUiThread
						(
							new Runnable()
							{
								@Override
								public void run()
								{
									Log.i("INFO", "Call Configure Camera on Main UI Thread");

									// configureCamera checks the permission again; now that it is
									// granted, it goes on to display the preview.
									configureCamera();
								}
							}
						);
					}
					else
					{
						Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");

						configureCamera();
					}
                }
                else
                {
                    Log.i("INFO", "Permission for CAMERA Denied");
                }

                break;
            }
        }
    }


	// WashDDI and Default Automatic Wash Machine Activation (SYNCHRONOUS)
    private void processAutomaticWashQrCodePurchaseSynchronous(String sQrCodeId)
	{
		String sUrl;

		Log.i("INFO", "Process Automatic Wash QR Code Purchase (Synchronous)... QR Code ID [" + sQrCodeId + "]");

		// Display the Automatic Wash Request Status Dialog giving the user responsive immediate feedback as to their purchase request
		displayQrCodeStatusDialog();

		// Present all parameters obtained from the user's location check in process
		HashMap oParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		final String sOrderReferenceId = (String)oParametersMap.get("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID");
		final String sCarWashProgramId = (String)oParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID");
		final String sPOSType = (String)oParametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");

		// Get Local Time In YYYY-MM-DD Format For Insertion Into Database
		SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date oDate = new Date();
		final String sLocalTimestamp = oDateFormat.format(oDate);

		// Get User Login Info from Shared Preferences
		final SharedPreferences oSharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		final String sLocationId = oSharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
		final String sEmailAddress = oSharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");

		// SYNCHRONOUS Web Service URL
		if (sPOSType.equals("mobilepos"))
		{
			// Mobile Device POS Automatic Wash Machine Activation (SYNCHRONOUS) URL
			sUrl = "https://www.api-host.example/ws/tunneldevice/processrequestpurchase.php";
		}
		else if (sPOSType.equals("washddi"))
		{
			sUrl = "https://www.api-host.example/ws/washddi/automaticwashactivation/processrequestpurchase.php";
		}
		else
		{
			// IoT Device POS Automatic Wash Machine Activation (SYNCHRONOUS) URL
			sUrl = "https://www.api-host.example/ws/iotdevice/automaticwashactivation/processrequestpurchase.php";
		}

		// Web Service Parameters to push
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", AppManager.getInstance().getAppId());
		params.put("locationid", sLocationId);
		params.put("email", sEmailAddress);
		params.put("orderid", sOrderReferenceId);
		params.put("programid", sCarWashProgramId);
		params.put("qrcodeid", sQrCodeId);
		params.put("localtime", sLocalTimestamp);
		params.put("postype", sPOSType);

		// New Response Listener Object
		Response.Listener<JSONObject> oListenerResponse = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Synchronous) = [" + response.toString() + "]");

				try
				{
					// Get values from the JSON object
					boolean bError = response.getBoolean("error");

					// If the car wash was successfully initiated...
					if (bError == false)
					{
						// The user has just successfully selected a machine that will then get activated.
						m_bWashActivationSuccess = true;

						// After a successful machine activation, reset the stored order parameters
						resetStoredParameters();

						// Only regular car wash programs (i.e. not vacuum only) perform prompting
						if (sCarWashProgramId.contains("vacuum") == false)
						{
							// Increment the Yelp and Google review prompt interaction counters
							SharedPreferences.Editor oSharedPreferencesEditor = oSharedPreferences.edit();
							// Each counter goes up by one for each successful non-vacuum
							// activation, starting from 0 when unset.
							int iYelpReviewPromptInteractionCount = oSharedPreferences.getInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
							iYelpReviewPromptInteractionCount++;
							oSharedPreferencesEditor.putInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", iYelpReviewPromptInteractionCount);
							int iGoogleReviewsPromptInteractionCount = oSharedPreferences.getInt("com.gardenix.GardeNix.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
							iGoogleReviewsPromptInteractionCount++;
							oSharedPreferencesEditor.putInt("com.gardenix.GardeNix.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", iGoogleReviewsPromptInteractionCount);
							oSharedPreferencesEditor.commit();
						}
					}

					// Display the response message in the QR Code Status Dialog
					String sResponseMessage = response.getString("responseMessage");
					m_oResponseMessage.setText(sResponseMessage);

					// Hide the progress spinner and show the close button once the wash machine activation has completed
					m_oProgressSpinner.setVisibility(View.GONE);
					m_oButtonClose.setVisibility(View.VISIBLE);
				}
				catch (JSONException e)
				{
					Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Synchronous)... Message [" + e.getMessage() + "]");

					// Display the response message in the QR Code Status Dialog
					m_oResponseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

					// Hide the progress spinner and show the close button once the wash machine activation has completed
					m_oProgressSpinner.setVisibility(View.GONE);
					m_oButtonClose.setVisibility(View.VISIBLE);
				}
			}
		};

		// New Response Error Listener Object
		Response.ErrorListener oListenerError = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Synchronous)... Error Message [" + error.getMessage() + "]");

				// Display the response message in the QR Code Status Dialog
				m_oResponseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

				// Hide the progress spinner and show the close button once the wash machine activation has completed
				m_oProgressSpinner.setVisibility(View.GONE);
				m_oButtonClose.setVisibility(View.VISIBLE);
			}
		};

		// Construct a new POST Request object
		JsonObjectRequest oJsonObjectRequest = new JsonObjectRequest(sUrl, new JSONObject(params), oListenerResponse, oListenerError)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

				return headers;
			}
		};

		// Add POST Request To Http Request Queue
		oJsonObjectRequest.setShouldCache(false);

		// Disable Retry On Timeout Failure
		oJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Access the RequestQueue through your singleton class
		AppManager.getInstance().httpRequestQueue.add(oJsonObjectRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
	}


	// EXACTA / UNITEC Automatic Wash Machine Activation (ASYNCHRONOUS)
	private void processAutomaticWashQrCodePurchaseAsynchronous(String sQrCodeId)
	{
		String sUrl;

		Log.i("INFO", "Process Automatic Wash QR Code Purchase (Asynchronous)... QR Code ID [" + sQrCodeId + "]");

		// Display the Automatic Wash Request Status Dialog giving the user responsive immediate feedback as to their purchase request
		displayQrCodeStatusDialog();

		// Present all parameters obtained from the user's location check in process
		HashMap oParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		final String sOrderReferenceId = (String)oParametersMap.get("com.gardenix.GardeNix.KEY_ORDER_REFERENCE_ID");
		final String sCarWashProgramId = (String)oParametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID");
		final String sPOSType = (String)oParametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");

		// Get Local Time In YYYY-MM-DD Format For Insertion Into Database
		SimpleDateFormat oDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date oDate = new Date();
		final String sLocalTimestamp = oDateFormat.format(oDate);

		// Get User Login Info from Shared Preferences
		SharedPreferences oSharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		final String sLocationId = oSharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
		final String sEmailAddress = oSharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");

		// ASYNCHRONOUS Web Service URL
		if (sPOSType.equals("exacta"))
		{
			// Set Web Service URL For EXACTA Wash Trigger Purchase
			sUrl = "https://www.api-host.example/ws/exacta/washbaytriggerpurchase.php";
		}
		else
		{
			// Set Web Service URL For UNITEC Wash Trigger Purchase
			sUrl = "https://www.api-host.example/ws/unitec/washbaytriggerpurchase.php";
		}

		// Web Service Parameters to push
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", AppManager.getInstance().getAppId());
		params.put("locationid", sLocationId);
		params.put("email", sEmailAddress);
		params.put("orderid", sOrderReferenceId);
		params.put("programid", sCarWashProgramId);
		params.put("qrcodeid", sQrCodeId);
		params.put("localtime", sLocalTimestamp);
		params.put("postype", sPOSType);

		// New Response Listener Object
		Response.Listener<JSONObject> oListenerResponse = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous) = [" + response.toString() + "]");

				try
				{
					// Get values from the JSON object
					boolean bError = response.getBoolean("error");
					// The message is read before branching, so the same server text is shown on
					// both paths. A missing "error", "responseMessage" or "transactionId" field
					// lands in the catch block and shows the generic message.
					String sResponseMessage = response.getString("responseMessage");

					// Display the web service message in the QR Code Status Dialog
					m_oResponseMessage.setText(sResponseMessage);

					// If the car wash request errored...
					if (bError == true)
					{
						// Hide the progress spinner and show the close button
						m_oProgressSpinner.setVisibility(View.GONE);
						m_oButtonClose.setVisibility(View.VISIBLE);
					}
					else
					{
						// The car wash request succeeded, so obtain the returned transaction ID and commence polling the web service for transaction status updates
						String sTransactionId = response.getString("transactionId");
						// This value is stored so the timer task can send it as "id" on each
						// status request.
						m_sTransactionId = sTransactionId;
						// The spinner stays visible and the close button hidden until a polled
						// status reports completion.
						startTimer();
					}
				}
				catch (JSONException e)
				{
					Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Asynchronous)... Message [" + e.getMessage() + "]");

					// Display the response message in the QR Code Status Dialog
					m_oResponseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

					// Hide the progress spinner and show the close button once the wash machine activation has completed
					m_oProgressSpinner.setVisibility(View.GONE);
					m_oButtonClose.setVisibility(View.VISIBLE);
				}
			}
		};

		// New Response Error Listener Object
		Response.ErrorListener oListenerError = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous)... Error Message [" + error.getMessage() + "]");

				// Display the response message in the QR Code Status Dialog
				m_oResponseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

				// Hide the progress spinner and show the close button once the wash machine activation has completed
				m_oProgressSpinner.setVisibility(View.GONE);
				m_oButtonClose.setVisibility(View.VISIBLE);
			}
		};

		// Construct a new POST Request object
		JsonObjectRequest oJsonObjectRequest = new JsonObjectRequest(sUrl, new JSONObject(params), oListenerResponse, oListenerError)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

				return headers;
			}
		};

		// Add POST Request To Http Request Queue
		oJsonObjectRequest.setShouldCache(false);

		// Disable Retry On Timeout Failure
		oJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Access the RequestQueue through your singleton class
		AppManager.getInstance().httpRequestQueue.add(oJsonObjectRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
	}


	// EXACTA / UNITEC Automatic Wash Machine Activation (ASYNCHRONOUS) - Periodically invoked to poll web services for transaction status updates
	private void getTransactionStatus()
	{
		String sUrl;

		Log.i("INFO", "Get Transaction Status");

		// Present all parameters obtained from the user's location check in process
		HashMap oParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		// Any POS type other than "exacta" polls the unitec status endpoint.
		final String sPOSType = (String)oParametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");

		// ASYNCHRONOUS Web Service URL
		if (sPOSType.equals("exacta"))
		{
			// Set Web Service URL For EXACTA Wash Trigger Transaction Status
			sUrl = "https://www.api-host.example/ws/exacta/getwashbaytriggertransactionstatus.php";
		}
		else
		{
			// Set Web Service URL For UNITEC Transaction Status
			sUrl = "https://www.api-host.example/ws/unitec/gettransactionstatus.php";
		}

		// Web Service Parameters to push
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", m_sTransactionId);

		// New Response Listener Object
		Response.Listener<JSONObject> oListenerResponse = new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

				// Process Transaction Status Update
				processTransactionStatusUpdate(response);
			}
		};

		// New Response Error Listener Object
		Response.ErrorListener oListenerError = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// After a failed poll the user may close the dialog, and the timer keeps polling.
				Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");

				// Display the response message in the QR Code Status Dialog
				m_oResponseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
				m_oButtonClose.setVisibility(View.VISIBLE);
			}
		};

		// Construct a new POST Request object
		JsonObjectRequest oJsonObjectRequest = new JsonObjectRequest(sUrl, new JSONObject(params), oListenerResponse, oListenerError)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

				return headers;
			}
		};

		// Add POST Request To Http Request Queue
		oJsonObjectRequest.setShouldCache(false);

		// Disable Retry On Timeout Failure
		oJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Access the RequestQueue through your singleton class
		AppManager.getInstance().httpRequestQueue.add(oJsonObjectRequest);

		Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");
	}
}
