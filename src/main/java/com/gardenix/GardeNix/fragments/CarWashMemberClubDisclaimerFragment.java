/*
 * Shows a disclaimer that the user must acknowledge with a switch before the continue button is
 * enabled. The caller supplies a parameters map in the arguments under "BUNDLE_PARAMETERS_MAP".
 * The back button reads the previous fragment id from that map and passes it to
 * TabsActivity.displayFragment. Continue forwards the same map unchanged to
 * "CarWashMemberClubSelectPlan". refreshView keeps the button's enabled state and background in
 * step with the switch; it runs once at the end of onViewCreated and again on every switch change.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;

import java.util.HashMap;

public class CarWashMemberClubDisclaimerFragment extends Fragment {

    /**
     * Both onAttach overloads set this, and onDetach sets it back to null.
     */
    Context context;

    /**
     * Assigned in onViewCreated; the text only changes when app content supplies a non-empty
     * disclaimer.
     */
    TextView disclaimerText;

    /**
     * refreshView dereferences this and switchAcknowledge, so both must be assigned before the
     * first refreshView call.
     */
    Button continueButton;

    Switch switchAcknowledge;

    public CarWashMemberClubDisclaimerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Depending on platform version, the framework calls one or both overloads with the same host,
     * so whichever runs leaves the same context stored.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_disclaimer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onViewCreated...");

        Bundle arguments = getArguments();

        // Both click listeners capture this single map; continue forwards the same instance to the
        // plan-selection screen.
        final HashMap parametersMap = (HashMap)arguments.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Back button listener
        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_disclaimer_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The entry fragment stores "CarWashMemberClub" under this key, so back returns
                // there when that screen opened the disclaimer.
                String previousFragmentId = (String) parametersMap.get("com.gardenix.GardeNix.KEY_PREVIOUS_FRAGMENT_ID");

                ((TabsActivity)getActivity()).displayFragment(
                        previousFragmentId,
                        "",
                        false,
                        null);
            }
        });

        // Disclaimer text
        disclaimerText = (TextView) view.findViewById(R.id.text_wash_club_disclaimer);

        // optString yields "" for a missing key, and an empty value leaves the layout's default
        // text in place.
        String disclaimerTextFromContent = AppManager.getInstance().appContent
                .optJSONObject("styles")
                .optString("washClubDisclaimerText");

        if (!disclaimerTextFromContent.isEmpty()) {
            disclaimerText.setText(disclaimerTextFromContent);
        }

        // Switch listener
        switchAcknowledge = (Switch) view.findViewById(R.id.switch_acknowledge);
        // Each time the view is created, the switch starts unchecked so continue starts disabled.
        // The switch is reset before the listener is attached, so this reset does not trigger
        // refreshView.
        switchAcknowledge.setChecked(false);
        switchAcknowledge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("INFO", "Switch Enabled [" + isChecked + "]");

                refreshView();
            }
        });

        // Continue button listener
        continueButton = (Button) view.findViewById(R.id.button_wash_club_disclaimer_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment(
                        "CarWashMemberClubSelectPlan",
                        "",
                        false,
                        parametersMap);
            }
        });

        // Sets the initial disabled state and drawable, because the reset above did not fire the
        // listener.
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onDetach...");
        super.onDetach();

        // Drops the stored context so the fragment holds no reference to a detached host.
        context = null;
    }

    /**
     * Rebuilds the continue button from the switch state. The disabled drawable is always loaded
     * first and is replaced only when the switch is checked.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        boolean continueEnabled = switchAcknowledge.isChecked();

        Drawable continueButtonDrawable;

        // The overload that takes a theme argument exists only from API 21, so older devices use
        // the one-argument getDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            continueButtonDrawable = AppManager.getInstance().getResources().getDrawable(
                    R.drawable.button_process_payment_disabled);
        }
        else {
            continueButtonDrawable = AppManager.getInstance().getResources().getDrawable(
                    R.drawable.button_process_payment_disabled,
                    null);
        }

        if (continueEnabled) {
            String enabledBackgroundColorTopLeft =
                    AppManager.getInstance().appContent.optJSONObject("styles").
                            optString("buttonEnabledBackgroundColorTopLeft");

            String enabledBackgroundColorBottomRight =
                    AppManager.getInstance().appContent.optJSONObject("styles").
                            optString("buttonEnabledBackgroundColorBottomRight");

            // A style value counts only if it is non-empty, is not the literal "null" (how
            // optString renders a JSON null), and contains "rgb".
            boolean isValidEnabledBackgroundColorTopLeftStyle =
                    ((enabledBackgroundColorTopLeft != null) && !"null".equals(enabledBackgroundColorTopLeft) &&
                            !enabledBackgroundColorTopLeft.isEmpty() && (enabledBackgroundColorTopLeft.indexOf("rgb") >= 0));

            boolean isValidEnabledBackgroundColorBottomRightStyle =
                    ((enabledBackgroundColorBottomRight != null) && !"null".equals(enabledBackgroundColorBottomRight) &&
                            !enabledBackgroundColorBottomRight.isEmpty() && (enabledBackgroundColorBottomRight.indexOf("rgb") >= 0));

            // Both colours must pass the check; if only one is valid, the packaged enabled
            // drawable is used instead of a gradient.
            if (isValidEnabledBackgroundColorTopLeftStyle && isValidEnabledBackgroundColorBottomRightStyle) {
                int colors[] = new int[2];

                colors[0] = AppManager.getInstance().getColorWithRGB(enabledBackgroundColorTopLeft);
                colors[1] = AppManager.getInstance().getColorWithRGB(enabledBackgroundColorBottomRight);


                // With TOP_BOTTOM, colors[0] is drawn at the top and colors[1] at the bottom,
                // regardless of the "TopLeft"/"BottomRight" key names.
                GradientDrawable enabledButtonDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, colors
                );
                // The corner radius is 8dp converted to pixels, so it looks the same across screen
                // densities.
                enabledButtonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                enabledButtonDrawable.setShape(GradientDrawable.RECTANGLE);

                continueButtonDrawable = enabledButtonDrawable;
            }
            else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    continueButtonDrawable = AppManager.getInstance().getResources().getDrawable(
                            R.drawable.button_process_payment_enabled);
                }
                else {
                    continueButtonDrawable = AppManager.getInstance().getResources().getDrawable(
                            R.drawable.button_process_payment_enabled,
                            null);
                }
            }
        }

        // Both the enabled state and the background are set on every call, so unchecking the
        // switch restores the disabled look.
        continueButton.setEnabled(continueEnabled);
        continueButton.setBackground(continueButtonDrawable);
    }
}
