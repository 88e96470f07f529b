/*
 * Shows a vehicle restrictions question with Yes and No buttons. Whichever button is pressed
 * writes "Y" or "N" under KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS into the argument map and moves on
 * to "CarWashFleetSelectProgram" with that map. The screen also loads a background image, which is
 * blurred by default, plus a logo and an optional restrictions image, all with URLs taken from the
 * shared app content JSON. It applies optional text and button colours and offers a help link that
 * opens a warning dialog with a ruler image. All of the setup runs inside one try block, so a
 * failed strict JSON lookup stops the steps that follow it.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

public class CarWashFleetRestrictionsFragment extends Fragment {

    // Local Class Variables
    Context context;
    FrameLayout frameLayout;

    /**
     * Both onAttach overloads store the context through one helper, so the field is set whichever
     * variant the platform calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_fleet_restrictions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onViewCreated...");

        // Only the getJSONObject/getString lookups (background URL and logo URL) can throw
        // JSONException here. If either key is missing, the catch below ends setup at that point,
        // and the listeners, colours and animations after it are not applied.
        try {
            // Load Background Image
            String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout. It only receives the decoded image, so
            // the callback can read its bitmap and hand its drawable to the frame layout as a
            // background. It is final so the anonymous callback can capture it.
            final ImageView backgroundImageView = new ImageView(view.getContext());

            // The frameLayout field is assigned before the load starts because the asynchronous
            // callback writes to it.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_restrictions_container);
            // Picasso calls onSuccess after it has set the loaded drawable on backgroundImageView,
            // so the drawable can be read inside the callback.
            Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImageView, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");
                    // The opt lookups turn a missing "viewBackgroundImageBlur" into "", and the
                    // test below blurs for "" or "Y". Blurring is therefore the default, and any
                    // other value, such as "N", uses the image unchanged.
                    String applyBlurFilter = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if (applyBlurFilter.isEmpty() || (!applyBlurFilter.isEmpty() && applyBlurFilter.equals("Y"))) {
                        // Apply Blur Filter
                        try {
                            // This relies on the drawable Picasso set being a BitmapDrawable.
                            Bitmap sourceBitmap = ((BitmapDrawable) backgroundImageView.getDrawable()).getBitmap();
                            // The blur runs on a quarter-size copy, which is one sixteenth of the
                            // pixels, and the result is scaled back up by four. For example,
                            // 1080x1920 becomes 270x480 and then 1080x1920 again. Because the int
                            // casts truncate, a width of 1081 becomes 270 and then 1080, so a side
                            // can lose up to 3 pixels.
                            int widthScaledTo25Percent = (int) (sourceBitmap.getWidth() * 0.25);
                            int heightScaledTo25Percent = (int) (sourceBitmap.getHeight() * 0.25);
                            Bitmap scaled25PercentBitmap = Bitmap.createScaledBitmap(sourceBitmap, widthScaledTo25Percent, heightScaledTo25Percent, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaled25PercentBitmap);
                            int widthScaledTo400Percent = (int) (blurredBitmap.getWidth() * 4.0);
                            int heightScaledTo400Percent = (int) (blurredBitmap.getHeight() * 4.0);
                            Bitmap finalBlurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, widthScaledTo400Percent, heightScaledTo400Percent, false);
                            backgroundImageView.setImageBitmap(finalBlurredBitmap);
                            // The view now holds the blurred bitmap, so the frame layout
                            // background becomes the blurred image.
                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        } catch (OutOfMemoryError outOfMemoryError) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");
                            // If memory ran out before the blurred bitmap was set, the view still
                            // holds Picasso's original image, and that becomes the background
                            // unblurred.
                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImageView.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // On failure the frame layout's background is left as the layout defined it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Load Car Wash Fleet Logo Image
            String appLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashLogoImageUrl");
            ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
            // The logo URL above uses strict lookups, so a missing key jumps to the catch even
            // though the background load has already started.
            Picasso.with(context).load(appLogoImageUrl).into(appLogoImageView);

            // Load Car Wash Restrictions Image
            String carWashRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
            // The restrictions image is loaded only when the URL is non-empty and contains "http";
            // otherwise the image view keeps what the layout gives it.
            if (!carWashRestrictionsImageUrl.isEmpty() && carWashRestrictionsImageUrl.indexOf("http") >= 0) {
                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + carWashRestrictionsImageUrl + "]");
                ImageView carWashRestrictionsImageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_restrictions);
                carWashRestrictionsImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // MemoryPolicy.NO_CACHE makes Picasso skip its in-memory cache when it looks up
                // this image.
                Picasso.with(view.getContext()).load(carWashRestrictionsImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(carWashRestrictionsImageView);
            }

            // Set Help link on click listener
            TextView clickForHelpTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_restrictions_help);
            clickForHelpTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CLICK FOR HELP...");
                    ImageView ruler6InchesImageView = new ImageView(AppManager.getInstance());
                    ruler6InchesImageView.setImageResource(R.drawable.ruler_6_inches);
                    // The dialog is built with the host context stored at attach time.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Vehicle Accessories Warning");
                    alertDialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, wide mirrors, truck hitches, are at risk.\n\nWhen in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
                    // setView places the ruler image in the dialog together with the title and
                    // message.
                    alertDialog.setView(ruler6InchesImageView);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The single neutral button only dismisses the dialog and
                                    // records nothing in the parameter map.
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            });

            // Set Yes button on click listener
            Button yesButton = (Button) view.findViewById(R.id.button_car_wash_fleet_restrictions_yes);
            // Each tap re-reads the argument map and writes "Y" under the restrictions key before
            // handing the map to TabsActivity, so the flag travels to "CarWashFleetSelectProgram"
            // with the other entries.
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed YES...");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Get the Parameters Map
                    HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    // Update the has Restrictions flag
                    parametersMap.put("com.gardenix.GardeNix.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "Y");
                    // Switch to Car Wash Fleet Select Program Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);
                }
            });

            // Set No button on click listener
            Button noButton = (Button) view.findViewById(R.id.button_car_wash_fleet_restrictions_no);
            // This is the same as Yes but writes "N". A later tap on either button puts the same
            // key again, so only the most recent choice remains in the map.
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed NO...");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Get the Parameters Map
                    HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    // Update the has Restrictions flag
                    parametersMap.put("com.gardenix.GardeNix.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "N");
                    // Switch to Car Wash Fleet Select Program Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);
                }
            });

            // Configure Text and Button Colors
            TextView carWashFleetRestrictionsQuestionTextView = (TextView) view.findViewById(R.id.text_car_wash_fleet_restrictions_question);
            // The colours come from the membership style keys, not fleet-specific ones. Each
            // colour is applied only when its value contains "rgb"; AppManager.getColorWithRGB
            // parses it, and otherwise the layout colours stay.
            String carWashFleetTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashFleetButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            if (!carWashFleetTextColor.isEmpty() && carWashFleetTextColor.indexOf("rgb") >= 0) carWashFleetRestrictionsQuestionTextView.setTextColor(AppManager.getInstance().getColorWithRGB(carWashFleetTextColor));
            if (!carWashFleetButtonColor.isEmpty() && carWashFleetButtonColor.indexOf("rgb") >= 0) {
                int carWashFleetButtonRGBColor = AppManager.getInstance().getColorWithRGB(carWashFleetButtonColor);
                // One GradientDrawable, an 8dp rounded rectangle converted to pixels, becomes the
                // background of both buttons, so they share a single drawable instance.
                GradientDrawable buttonDrawable = new GradientDrawable();
                buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonDrawable.setColor(carWashFleetButtonRGBColor);
                yesButton.setBackground(buttonDrawable);
                noButton.setBackground(buttonDrawable);
            }

            // Prepare Animations
            Animation topFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation leftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation bottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // The restrictions image view is fetched here because the earlier lookup happens only
            // inside the URL check, so the view animates even when no image URL was loaded.
            ImageView carWashFleetRestrictionsImageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_restrictions);

            // Start Animations
            appLogoImageView.startAnimation(topFadeInAnimation);
            // The question, image and help link share one left animation, and both buttons share
            // the bottom one, so each group moves together.
            carWashFleetRestrictionsQuestionTextView.startAnimation(leftFadeInAnimation);
            carWashFleetRestrictionsImageView.startAnimation(leftFadeInAnimation);
            clickForHelpTextView.startAnimation(leftFadeInAnimation);
            yesButton.startAnimation(bottomFadeInAnimation);
            noButton.startAnimation(bottomFadeInAnimation);
        } catch (JSONException jsonException) {
            // After a JSON failure the screen keeps whatever was set up before the failing lookup.
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    /**
     * onDetach drops the stored context so the fragment does not hold on to the host after
     * detaching.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onDetach...");
        super.onDetach();
        context = null;
    }

}
