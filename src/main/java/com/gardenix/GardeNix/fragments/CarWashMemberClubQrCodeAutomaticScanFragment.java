/*
 * Scans a QR code from the live camera, asks a web service to activate a car wash for a member,
 * and shows the outcome in a modal dialog. onViewCreated builds a QR-only barcode detector fed by
 * a camera source, and configureCamera and onRequestPermissionsResult start the preview once the
 * camera permission is held. The detector's processor takes the first detected code on a
 * background thread, strips any text up to a marker, and hands the code to the UI thread. There
 * the POS type from the argument map picks a request: a synchronous one, whose reply carries the
 * result, or an asynchronous one, whose reply carries a transaction ID that a 1.5-second timer
 * polls until the service reports completion. State shared across these threads includes
 * displayedModalDialog, which lets only one activation start; the dialog's views, which must exist
 * before any request is sent; and washActivationSuccess, which decides where the dialog's close
 * button navigates.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

//**********************************************************************************

public class CarWashMemberClubQrCodeAutomaticScanFragment extends Fragment {

    // GUI Data Members...
    private SurfaceView cameraView;
    /**
     * Status label in the fragment layout. Once a code is accepted it gets a fixed text, not the
     * scanned value.
     */
    TextView qrCodeValue;
    /**
     * These three views belong to the status dialog and are assigned only in
     * displayQrCodeStatusDialog, so they are null until it runs. Every response handler writes to
     * them, which is why each request method shows the dialog before it enqueues anything.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;

    // Google Services Data Members...
    private BarcodeDetector barcodeDetector;
    /**
     * Built around barcodeDetector, so each preview frame is passed to the detector. It is started
     * in surfaceCreated, stopped in surfaceDestroyed and released in onDetach.
     */
    private CameraSource cameraSource;

    // Miscellaneous Data Members...
    private boolean displayedModalDialog = false;
    /**
     * Set by the synchronous reply on success, or by a status poll once the transaction completes.
     * The dialog's close button reads it to choose between the summary screen and the QR code
     * screen.
     */
    boolean washActivationSuccess = false;
    /**
     * Empty until the asynchronous activation reply stores the service's ID here, just before
     * startTimer. From then on every poll sends this ID.
     */
    String sTransactionId = "";

    // Timer related Data Members...
    Timer timer;

    // Tone Generator for QR Code Read Success...
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

    // Context of the attached activity, also used as lock monitor by the QR Scanner processor...
    Context context;

    //**********************************************************************************
    // Attach and Detach Methods
    //**********************************************************************************

    @Override
    public void onAttach(Context context) {
        // For this Fragment class, super.onAttach(Context) also calls onAttach(Activity) when the
        // host is an Activity. On that path the field is stored twice with the same object, which
        // does no harm.
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform versions call only this overload, so it stores the host as well and the
     * context is set whichever entry point runs.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    //**********************************************************************************

    private void onAttachToContext(Context context) {
        // The context is the Context for the detector, the camera source, the toasts and the
        // dialog, and it is also the lock the detector processor synchronizes on. It must
        // therefore be set before onViewCreated builds them; onDetach clears it.
        this.context = context;
    }

    //**********************************************************************************
    // Basic Lifecycle Methods
    //**********************************************************************************

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreate...");
    }

    //**********************************************************************************

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic_scan, container, false);
    }

    //**********************************************************************************

    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onViewCreated...");

        // Retrieve fragment bundle data containing key/value pair parameters...
        Bundle bundle = this.getArguments();
        // The arguments must carry BUNDLE_PARAMETERS_MAP, a HashMap with entries such as the POS
        // type and the selected program. The variable is final so the click listener and the
        // detector callback below can capture it.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Set object to attach click listener...
        Button closeButton = (Button)view.findViewById(R.id.button_close);
        // Close returns to the "CarWashMemberClubQrCodeAutomatic" screen and passes the same
        // parameter map back.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View globalView) {
                Log.i("INFO", "Pressed CLOSE...");
                globalView.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            }
        });

        // Prepare for configuration feedback messages...
        Boolean googlePlayServicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
        // sFeedback collects a readable summary of the setup checks that follow: Play services
        // availability, window size, detector state and storage.
        String sFeedback = "Inside CarWashMemberClubQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + googlePlayServicesAvailable + "]... ";

        // Get GUI elements...
        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        // The camera view is hidden below and made visible only in displayCameraPreview, after the
        // surface callback is registered. A SurfaceView creates its surface only while visible, so
        // surfaceCreated cannot fire before that callback exists.
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);

        // Hide the camera view which is passed down to the detector...
        cameraView.setVisibility(View.INVISIBLE);

        // Create barcode detector using Builder pattern...
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        // Determine camera window size...
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The requested preview size comes from the full display, not from the view. CameraSource
        // treats it as a request and picks a supported size.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int camera_height = displayMetrics.heightPixels;
        int camera_width = displayMetrics.widthPixels;

        // Create camera source which is passed down to the detector...
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(camera_height, camera_width).setAutoFocusEnabled(true).build();

        sFeedback += "Camera Window Height [" + camera_height + " px]... Camera Window Width [" + camera_width + " px]... ";

        // Configure detector...
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            // release is left empty because the processor keeps no state of its own beyond the
            // fragment's fields.
            @Override
            public void release() {}

            // Runs on the camera source's frame-processing thread, not on the UI thread, once per
            // processed frame. It can run many times a second while a code stays in view.
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                // An empty array means the frame had no QR code, and nothing happens.
                final SparseArray<Barcode> qrCodes = detections.getDetectedItems();
                // The synchronized block below makes the check and set of displayedModalDialog one
                // step, so two frames processed close together cannot both pass the check.
                if (qrCodes.size() != 0) {

                    // Use activity/fragment context as lock monitor...
                    synchronized (context) {

                        // Generate beep sound on successful QR code detection...
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                        // If one frame holds several codes, valueAt(0) takes whichever one the
                        // array holds first.
                        String sQrCodeValue = qrCodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

                        // Remove extra text from URL for QR Code scans...
                        if (sQrCodeValue.contains("carwashqrcode_")) {
                            // Splitting on the marker and keeping the last piece leaves only the
                            // text after it. For example, "prefix/carwashqrcode_4711" gives
                            // "4711". Values without the marker pass through unchanged.
                            String[] parts = sQrCodeValue.split("carwashqrcode_");
                            sQrCodeValue = parts[parts.length - 1];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeValue + "]");
                        }

                        // Only update if the activity is still around...
                        if (getActivity() != null) {

                            // Only the first scan that gets this far starts an activation. The
                            // flag is set here, before the UI thread runs, and stays true for the
                            // life of this fragment, so later frames still beep but start no new
                            // request.
                            if (!displayedModalDialog) {
                                displayedModalDialog = true;

                                // A final copy is needed because the Runnable captures it, and
                                // sQrCodeValue is reassigned above.
                                final String sDetectedQrCodeValue = sQrCodeValue;
                                // The request methods build a dialog and change views, so the work
                                // is moved from the detector thread onto the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {

                                        Log.i("INFO", "Execute Code on Main Thread");

                                        // This code will always run on the UI thread, therefore it is
                                        // okay to modify UI elements in it...
                                        qrCodeValue.setText("QR Code Detected");

                                        // "exacta" and "unitec" go to the asynchronous activation,
                                        // which polls for the result. "washddi" and every other
                                        // value, including "mobilepos", go to the synchronous one.
                                        // That method chooses its URL from the same POS type
                                        // again.
                                        String sPosType = (String) parametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");
                                        if (sPosType.equals("exacta")) {
                                            processAutomaticWashQrCodeMemberAsynchronous(sDetectedQrCodeValue);
                                        }
                                        else if (sPosType.equals("unitec")) {
                                            processAutomaticWashQrCodeMemberAsynchronous(sDetectedQrCodeValue);
                                        }
                                        else if (sPosType.equals("washddi")) {
                                            processAutomaticWashQrCodeMemberSynchronous(sDetectedQrCodeValue);
                                        }
                                        else {
                                            processAutomaticWashQrCodeMemberSynchronous(sDetectedQrCodeValue);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        // Perform barcode detector related checks...
        sFeedback += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // isOperational stays false while Play services has not yet downloaded the detector's
        // dependencies. Until then no barcodes are reported.
        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver only returns the current sticky broadcast. A
            // non-null result means the low-storage broadcast is in effect.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;
            sFeedback += "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Configure camera...
        configureCamera();
    }

    //**********************************************************************************

    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }

    //**********************************************************************************

    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    //**********************************************************************************

    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onDetach...");
        // After release, neither the camera source nor the tone generator can be reused by this
        // instance. A new fragment instance builds its own.
        super.onDetach();

        // Need to release the context otherwise it will leak memory...
        context = null;

        // Release the camera and the tone generator...
        cameraSource.release();
        // stopTimer ends any status polling that is still running, so no further requests go out
        // for this fragment.
        toneGenerator.release();

        // Stop the timer...
        stopTimer();
    }

    //**********************************************************************************
    // Custom Methods
    //**********************************************************************************

    private void configureCamera() {

        // Called from onViewCreated, and again from onRequestPermissionsResult after a grant. On
        // that second call the permission is held, so it goes straight to the preview.
        boolean isCameraPermissionGranted = false;

        // Android 23 (Marshmallow) and above may require a run time check for camera permission...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission is checked against the application-wide context from AppManager, not
            // the fragment's context.
            int permissionCheck = ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.CAMERA);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                isCameraPermissionGranted = true;
            }
        }
        else {
            // Camera permission was already granted in the AndroidManifest.xml file...
            isCameraPermissionGranted = true;
        }

        // Without the permission, requestPermissions below uses request code 50000, which
        // onRequestPermissionsResult checks before it calls back into this method.
        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + isCameraPermissionGranted + "]");

        // If we have permission to use the camera run the camera preview...
        if (isCameraPermissionGranted) {
            displayCameraPreview();
        }
        else {
            // Request the camera permission, the result is delivered to onRequestPermissionsResult...
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 50000);
        }
    }

    //**********************************************************************************

    private void displayCameraPreview() {
        // The order matters here: the callback is registered first and the view is made visible
        // last. Making the view visible is what creates the surface and so triggers
        // surfaceCreated.
        Log.i("INFO", "Display Camera Preview");
        // Add a callback method to the camera surface for the lifecycle events...
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            // Runs on the UI thread each time the visible view gets a surface, including when the
            // surface is recreated. Each time, the camera is started again.
            public void surfaceCreated(SurfaceHolder holder) {

                Log.i("INFO", "Camera Surface Created...");

                try {
                    // Android 23 (Marshmallow) and above may require a run time check for camera permission...
                    boolean isCameraPermissionGranted = true;
                    // CameraSource.start requires the camera permission, so it is checked again
                    // here. Without it the method returns quietly and no frames reach the
                    // detector.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCheck = ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.CAMERA);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            isCameraPermissionGranted = false;
                        }
                    }
                    if (isCameraPermissionGranted) {
                        // start throws IOException if the camera cannot be opened. The user is
                        // told so, and no scanning happens.
                        cameraSource.start(cameraView.getHolder());
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Camera Cannot Be Opened", Toast.LENGTH_LONG).show();
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i("INFO", "Camera Surface Changed...");
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Destroyed...");
                // Stopping releases the device camera while there is no surface. The cameraSource
                // object is kept, and surfaceCreated restarts it.
                cameraSource.stop();
            }
        });

        // Now make the camera view visible on the GUI...
        cameraView.setVisibility(View.VISIBLE);
    }

    //**********************************************************************************

    private void displayQrCodeStatusDialog() {
        // Shows the waiting dialog whose views the response handlers fill in. Both request methods
        // call it before they send anything.
        Log.i("INFO", "Display QR Code Status Dialog");

        // Make a sound to signify a button click action occurred...
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Create and launch alert dialog using inflated GUI layout...
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The layout is inflated with no parent because setView gives the dialog's own container
        // to the view.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_qr_code_status, null);
        alertDialog.setView(dialogLayout);

        // Set cancelable and cancelable on touch to false...
        alertDialog.setCancelable(false);
        // With both cancel paths off, neither the back key nor a tap outside closes the dialog.
        // Only the close button dismisses it, and that button stays GONE until a final result is
        // known.
        alertDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) dialogLayout.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar) dialogLayout.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) dialogLayout.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View globalView) {
                Log.i("INFO", "Pressed CLOSE");

                // Make a sound to signify a button click action occurred...
                globalView.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismissing first keeps the dialog from remaining on screen after the fragment is
                // replaced.
                alertDialog.dismiss();

                // On success the summary screen opens with no parameters. Otherwise the QR code
                // screen opens with the same parameter map this fragment was given.
                if (washActivationSuccess) {

                    // Show the member club summary fragment...
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
                else {

                    // Retrieve fragment bundle data containing key/value pair parameters...
                    Bundle bundle = getArguments();
                    HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
                }
            }
        });

        alertDialog.show();
    }

    //**********************************************************************************

    /**
     * Reset stored parameters.
     */
    private void resetStoredParameters() {
        // Called only after a successful activation: from the synchronous reply, or when a polled
        // transaction completes with success.
        Log.i("INFO", "Reset Stored Parameters");

        // Reset program settings...
        // Keys are set to "" rather than removed, and commit writes synchronously before
        // returning.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
        editor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
        editor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
        editor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
        editor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        editor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");
        editor.putString("com.gardenix.GardeNix.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");
        editor.commit();
    }

    //**********************************************************************************

    private void startTimer() {
        Log.i("INFO", "Start Timer");
        // The null check means a second call while a timer exists schedules nothing, so only one
        // poll loop runs.
        if (timer == null) {
            timer = new Timer();
            // The task runs on the Timer's own background thread. getTransactionStatus only builds
            // and enqueues a Volley request there, and replies come back on the main thread.
            TimerTask refreshTask = new TimerTask() {
                public void run() {
                    getTransactionStatus();
                }
            };
            long delay = 1500; // Delay to start refreshes in milliseconds
            long interval = 1500; // Interval between refreshes in milliseconds
            // The first poll runs 1500 ms after the start, then about every 1500 ms.
            // Timer.schedule uses fixed delay, so a late run pushes later ones back. Each run
            // sends a request without waiting for the previous reply.
            timer.schedule(refreshTask, delay, interval);
        }
    }

    //**********************************************************************************

    private void stopTimer() {
        Log.i("INFO", "Stop Timer");
        // cancel discards the runs still scheduled. Clearing the field lets startTimer create a
        // fresh timer, and it makes any later stopTimer call, such as the one in onDetach after
        // completion, do nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    //**********************************************************************************

    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        // Applies one poll reply to the dialog. It ends the wait only when the service marks the
        // transaction complete.
        Log.i("INFO", "Process Transaction Status Update");

        // Because the web service call was made in an asynchronous fashion, there
        // is a chance the activity has been destroyed, therefore we only want to
        // update any GUI elements if the activity is still around...
        if (getActivity() != null) {
            // Volley delivers responses on the main thread, so runOnUiThread here runs the update
            // at once rather than posting it.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString returns "" for a missing key. A reply without these fields
                    // therefore counts as neither complete nor successful, and polling goes on.
                    String sTransactionComplete = jsonResponse.optString("transactionComplete");
                    String sResponseMessage = jsonResponse.optString("responseMessage");
                    boolean bWashActivationStatus = jsonResponse.optString("washActivationSuccess").equals("Y");

                    // The message is shown on every poll, so the dialog text follows the service
                    // while the spinner keeps running.
                    responseMessage.setText(sResponseMessage);

                    // Update the GUI based on whether or not the transaction was completed...
                    if (sTransactionComplete.equals("Y")) {
                        // Only a completed reply sets the outcome, and only the exact string "Y"
                        // counts as success. For example, transactionComplete "Y" with
                        // washActivationSuccess "N" stops polling and shows the close button,
                        // which then returns to the QR code screen.
                        washActivationSuccess = bWashActivationStatus;
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        if (washActivationSuccess) {
                            resetStoredParameters();
                        }
                        stopTimer();
                    }
                }
            });
        }
    }

    //**********************************************************************************

    /**
     * Handles the result of the run-time camera permission request.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        // 50000 is the code that configureCamera passed to requestPermissions. Any other code is
        // ignored here.
        if (requestCode == 50000) {

            // An empty grantResults array counts as a denial. On denial nothing else happens, and
            // the camera view stays hidden.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for CAMERA Granted");

                // Configure the camera on the main UI thread when the activity is still around...
                if (getActivity() != null) {
                    // configureCamera ends in view and surface work, so it is run on the UI thread
                    // whenever an activity is available.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");
                            configureCamera();
                        }
                    });
                }
                else {
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                    configureCamera();
                }
            }
            else {
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    //**********************************************************************************

    /**
     * Processes QR Code for a synchronous automatic wash activation.
     *
     * @param sQrCodeId scanned QR code ID
     */
    private void processAutomaticWashQrCodeMemberSynchronous(final String sQrCodeId) {
        // Synchronous activation: one request, whose reply already carries the final outcome.
        Log.i("INFO", "Process Automatic Wash QR Code Member (Synchronous)... QR Code ID [" + sQrCodeId + "]");
        // The dialog comes first because the listeners below write into its views.
        displayQrCodeStatusDialog();

        // Retrieve fragment bundle data containing key/value pair parameters...
        Bundle bundle = getArguments();
        // The map is read again from the arguments rather than passed in. The values are cast to
        // String and sent as they are.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sCarWashProgramId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID");
        final String sPlanId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID");
        final String sVehiclePlanId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_PLAN_ID");
        final String sVehicleId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_ID");
        final String sCarWashDiscountClub = (String) parametersMap.get("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");

        // Of these fields, only the two order reference IDs are optional: a missing entry becomes
        // "", so the request still carries the field.
        final String sOptionalCarWashDiscountClubOrderReferenceId;
        if (parametersMap.get("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null) {
            sOptionalCarWashDiscountClubOrderReferenceId = "";
        }
        else {
            sOptionalCarWashDiscountClubOrderReferenceId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        }

        final String sPosType = (String) parametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");

        final String sOptionalCarWashMemberExtrasOrderReferenceId;
        if (parametersMap.get("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") == null) {
            sOptionalCarWashMemberExtrasOrderReferenceId = "";
        }
        else {
            sOptionalCarWashMemberExtrasOrderReferenceId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");
        }

        // "localtime" carries only the calendar date in the device's default time zone, formatted
        // yyyy-MM-dd, with no time of day.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sLocalTime = dateTimeFormat.format(new Date());
        AppManager appManager = AppManager.getInstance();
        SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The location and email come from shared preferences, each "" when unset, not from the
        // argument map.
        String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        String sWebServiceUrl;
        // "mobilepos" and "washddi" each have their own endpoint. Every other POS type that
        // reaches this method uses the last one.
        if (sPosType.equals("mobilepos")) {
            sWebServiceUrl = "https://www.service-host.example/ws/tunneldevice/processrequestmember.php";
        }
        else if (sPosType.equals("washddi")) {
            sWebServiceUrl = "https://www.service-host.example/ws/washddi/automaticwashactivation/processrequestmember.php";
        }
        else {
            sWebServiceUrl = "https://www.service-host.example/ws/iotdevice/automaticwashactivation/processrequestmember.php";
        }

        // A flat JSON object of strings. It differs from the asynchronous body only by the
        // extrasorderid field.
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", locationId);
        postParameters.put("email", userEmailAddress);
        postParameters.put("programid", sCarWashProgramId);
        postParameters.put("qrcodeid", sQrCodeId);
        postParameters.put("localtime", sLocalTime);
        postParameters.put("planid", sPlanId);
        postParameters.put("vehicleid", sVehicleId);
        postParameters.put("discountclub", sCarWashDiscountClub);
        postParameters.put("discountcluborderid", sOptionalCarWashDiscountClubOrderReferenceId);
        postParameters.put("vehicleplanid", sVehiclePlanId);
        postParameters.put("postype", sPosType);
        postParameters.put("extrasorderid", sOptionalCarWashMemberExtrasOrderReferenceId);

        // Create listener that will receive a JSON response...
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            // Volley calls onResponse on the main thread, so the view updates here need no
            // runOnUiThread.
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Synchronous)) = [" + jsonResponse.toString() + "]");
                try {
                    // getBoolean accepts a JSON boolean or the strings "true" and "false". A
                    // missing or other value throws and is handled by the catch.
                    final boolean error = jsonResponse.getBoolean("error");
                    if (!error) {
                        // The car wash was activated synchronously...
                        washActivationSuccess = true;
                        // On success, the stored discount club selection is cleared before
                        // anything is shown.
                        resetStoredParameters();

                        // Increment Review Prompting counters if not buying vacuum only...
                        if (!sCarWashProgramId.contains("vacuum")) {
                            // The two review prompt counters each go up by one per activation, so
                            // a stored 2 becomes 3, and a missing counter reads as 0 and becomes
                            // 1. Program IDs that contain "vacuum" anywhere are skipped.
                            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", sharedPreferences.getInt("com.gardenix.GardeNix.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1);
                            editor.putInt("com.gardenix.GardeNix.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", sharedPreferences.getInt("com.gardenix.GardeNix.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1);
                            editor.commit();
                        }
                    }

                    // responseMessage is read after the success branch. If it is missing,
                    // washActivationSuccess may already be true when the catch shows the generic
                    // text, and close then goes to the summary.
                    final String sResponseMessage = jsonResponse.getString("responseMessage");
                    responseMessage.setText(sResponseMessage);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Synchronous))... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Create error listener to receive errors from the response...
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures, HTTP errors and unparseable bodies arrive here.
                // washActivationSuccess keeps its false value, so close returns to the QR code
                // screen.
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Synchronous))... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Given a non-null JSON body, this JsonObjectRequest constructor sends a POST.
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(sWebServiceUrl, new JSONObject(postParameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when it sends the request, so the token read here is the
                // one current at send time.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is turned off, so each activation goes to the server and never comes from a
        // cached reply.
        webServiceRequest.setShouldCache(false);
        // With a maximum retry count of -1, Volley's retry check fails on the first failure. Each
        // request therefore goes out at most once, and a failure goes straight to the error
        // listener.
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The queue runs the request off the main thread. This method returns at once, and the
        // outcome arrives only through the listeners above.
        appManager.httpRequestQueue.add(webServiceRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    //**********************************************************************************

    /**
     * Processes QR Code for an asynchronous automatic wash activation (Exacta or Unitec POS).
     *
     * @param sQrCodeId scanned QR code ID
     */
    private void processAutomaticWashQrCodeMemberAsynchronous(final String sQrCodeId) {
        // Asynchronous activation: a successful reply only hands back a transaction ID. The final
        // result comes from polling getTransactionStatus.
        Log.i("INFO", "Process Automatic Wash QR Code Member (Asynchronous)... QR Code ID [" + sQrCodeId + "]");
        // The dialog comes first for the same reason as in the synchronous method: the listeners
        // write into its views.
        displayQrCodeStatusDialog();

        // Retrieve fragment bundle data containing key/value pair parameters...
        Bundle bundle = getArguments();
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sCarWashProgramId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PROGRAM_ID");
        final String sPlanId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_SELECTED_PLAN_ID");
        final String sVehiclePlanId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_PLAN_ID");
        final String sVehicleId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_ID");
        final String sCarWashDiscountClub = (String) parametersMap.get("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");

        final String sOptionalCarWashDiscountClubOrderReferenceId;
        if (parametersMap.get("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null) {
            sOptionalCarWashDiscountClubOrderReferenceId = "";
        }
        else {
            sOptionalCarWashDiscountClubOrderReferenceId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        }

        final String sPosType = (String) parametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sLocalTime = dateTimeFormat.format(new Date());
        AppManager appManager = AppManager.getInstance();
        SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        // The dispatcher sends only "exacta" and "unitec" here. "exacta" has its own endpoint, and
        // any other value uses the second one.
        String sWebServiceUrl;
        if (sPosType.equals("exacta")) {
            sWebServiceUrl = "https://www.service-host.example/ws/exacta/washbaytriggermember.php";
        }
        else {
            sWebServiceUrl = "https://www.service-host.example/ws/unitec/washbaytriggermember.php";
        }

        // The same fields as the synchronous request, without extrasorderid.
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", locationId);
        postParameters.put("email", userEmailAddress);
        postParameters.put("programid", sCarWashProgramId);
        postParameters.put("qrcodeid", sQrCodeId);
        postParameters.put("localtime", sLocalTime);
        postParameters.put("planid", sPlanId);
        postParameters.put("vehicleid", sVehicleId);
        postParameters.put("discountclub", sCarWashDiscountClub);
        postParameters.put("discountcluborderid", sOptionalCarWashDiscountClubOrderReferenceId);
        postParameters.put("vehicleplanid", sVehiclePlanId);
        postParameters.put("postype", sPosType);

        // Create listener that will receive a JSON response...
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Asynchronous)) = [" + jsonResponse.toString() + "]");
                try {
                    // getBoolean and getString throw when a key is missing, which sends control to
                    // the catch. The service's message is shown before the branch, so the user
                    // sees it whether the request succeeded or failed.
                    boolean error = jsonResponse.getBoolean("error");
                    final String sResponseMessage = jsonResponse.getString("responseMessage");
                    responseMessage.setText(sResponseMessage);

                    if (!error) {
                        // On success transactionId is required. If it is missing, the catch shows
                        // the generic error and the close button, and polling never starts.
                        String sTransactionId = jsonResponse.getString("transactionId");
                        // The class-qualified this is needed because the local variable of the
                        // same name hides the field.
                        CarWashMemberClubQrCodeAutomaticScanFragment.this.sTransactionId = sTransactionId;
                        // The spinner stays visible and the close button hidden. From here on,
                        // only processTransactionStatusUpdate ends the wait.
                        startTimer();
                    }
                    else {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Asynchronous))... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Create error listener to receive errors from the response...
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Asynchronous))... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JsonObjectRequest webServiceRequest = new JsonObjectRequest(sWebServiceUrl, new JSONObject(postParameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        webServiceRequest.setShouldCache(false);
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        appManager.httpRequestQueue.add(webServiceRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    //**********************************************************************************

    /**
     * Retrieves the transaction status for the transaction with the stored ID. This
     * is an Asynchronous Transactions Only method.
     *
     */
    private void getTransactionStatus() {
        // Runs on the Timer thread for each poll and sends sTransactionId to the status endpoint
        // that matches the POS type.
        Log.i("INFO", "Get Transaction Status");

        // Retrieve fragment bundle data containing key/value pair parameters...
        Bundle bundle = getArguments();
        // The POS type is read from the arguments on every poll rather than stored.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sPosType = (String) parametersMap.get("com.gardenix.GardeNix.KEY_POS_TYPE");

        String sWebServiceUrl;
        // "exacta" has its own status endpoint, and any other POS type uses the second one.
        if (sPosType.equals("exacta")) {
            sWebServiceUrl = "https://www.service-host.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        }
        else {
            sWebServiceUrl = "https://www.service-host.example/ws/unitec/gettransactionstatus.php";
        }

        Map<String, String> postParameters = new HashMap<String, String>();
        // The body holds only the transaction ID. It is empty if polling ever ran before an ID was
        // stored.
        postParameters.put("id", sTransactionId);

        // Create listener that will receive a JSON response...
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
                // This listener does no parsing; every decision is made in
                // processTransactionStatusUpdate.
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        // Create error listener to receive errors from the response...
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed poll is only logged. The timer keeps running and the next poll tries
                // again, while the dialog keeps waiting.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest webServiceRequest = new JsonObjectRequest(sWebServiceUrl, new JSONObject(postParameters), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // The same no-cache, single-attempt settings as the activation requests, so each poll is
        // one fresh request.
        webServiceRequest.setShouldCache(false);
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    //**********************************************************************************
}

//**********************************************************************************
