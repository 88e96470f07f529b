/*
 * Fragment that sends a user into the car wash membership flow or shows its first welcome screen.
 * On view creation it checks, in this order, the login flag, a stored wash code, the cached
 * purchased flag and the onboarding flag, and each hit hands off to another screen through
 * TabsActivity.displayFragment and stops. If the user is logged in with no wash code and no
 * purchase, it disables Continue and asks BaseActivity to refresh app content before the
 * onboarding check. The broadcast receiver, registered from onStart to onStop, reacts to that
 * refresh by re-checking the purchased flag. When onboarding is not yet done, the screen is built
 * from the cached app content JSON.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipFragment extends Fragment {

    /**
     * Set by the attach overloads and cleared in onDetach, so it is non-null only while attached;
     * the logo load and the animations read it.
     */
    Context context = null;
    FrameLayout frameLayout;
    Button continueButton;
    /**
     * Kept so onStop unregisters the exact instance that onStart registered.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside CarWashMembershipFragment onStart...");

        // Broadcasts are received only between onStart and onStop, when the receiver is
        // registered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new CarWashMembershipFragment.CarWashMembershipFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashMembershipFragment onStop...");
        getActivity().unregisterReceiver(broadcastReceiver);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipFragment onCreate...");
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_membership, container, false);
	}

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipFragment onViewCreated...");

        try {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing key reads as false, so a user with no stored flag is treated as logged
            // out.
            boolean userLoggedIn = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);

            // getArguments() must be non-null here, because fragment id, title and back-button
            // flag are read unconditionally.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Logged-out users go to AccountOverview with membership-specific copy and this
            // fragment's own arguments under pre-login keys; the back-button flag is passed as the
            // string "Y" or "N".
            if (!userLoggedIn) {
                HashMap<String, Object> options = new HashMap<String, Object>();
                options.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                options.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                options.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton) ? "Y" : "N");
                options.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
                options.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
                options.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
                options.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
                options.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, options);

                // Returning here leaves continueButton unassigned, since it is only looked up
                // below.
                return;
            }

            continueButton = (Button)rootView.findViewById(R.id.button_car_wash_membership_continue);

            // The empty default means "no code", and a stored code takes priority over the
            // purchased flag checked next.
            String washCode = sharedPreferences.getString("com.gardenix.GardeNix.KEY_WASH_CODE", "");

            if (!washCode.isEmpty()) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMembershipWashCode", "", false, null);
                return;
            }

            // getJSONObject throws JSONException when "carwashmembership" is absent, which skips
            // all setup below; optString gives "" for a missing flag, which is not "Y".
            String purchased = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("purchased");

            Log.i("INFO", "Car Wash Membership Purchased [" + purchased + "]");

            if (purchased.equals("Y")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                return;
            }

            // Continue stays disabled until checkPurchasedStatus re-enables it after the refresh
            // broadcast, so the user cannot move on before purchase status is re-checked.
            continueButton.setEnabled(false);

            ((BaseActivity) getActivity()).getAppContent("com.gardenix.GardeNix.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

            // The refresh above has already been requested, so it is sent even when a user who
            // finished onboarding is routed to the payment screen.
            boolean completedOnboarding = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false);

            if (completedOnboarding) {
                ((TabsActivity) getActivity()).displayFragment("CarWashMembershipPaymentStripe", "", false, null);
                return;
            }

            // getString throws when the URL is missing, and the catch then skips the logo, text,
            // price and button setup as well.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This ImageView is never added to the layout; it only serves as Picasso's target so
            // its drawable can become the frame's background.
            final ImageView backgroundImage = new ImageView(rootView.getContext());
            frameLayout = (FrameLayout) rootView.findViewById(R.id.fragment_car_wash_membership_container);

            Picasso.with(rootView.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String blur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // The condition reduces to "non-empty and not Y": "N" shows the image
                    // unblurred, while both "" and "Y" take the blur path.
                    if (!blur.isEmpty() && (!blur.isEmpty() && !blur.equals("Y"))) {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                        return;
                    }

                    try {
                        // Blur a quarter-size copy, then scale it back up
                        Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                        // Blurring a quarter-size copy keeps the work small: a 1080x1920 image
                        // becomes 270x480, is blurred, then scales back to 1080x1920. Width 1081
                        // truncates to 270 and returns as 1080.
                        int scaledWidth = (int) (bitmap.getWidth() * .25);
                        int scaledHeight = (int) (bitmap.getHeight() * .25);
                        // filter=false uses nearest-neighbour scaling; the blur smooths the
                        // result.
                        bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                        bitmap = AppManager.getInstance().blurImage(bitmap);
                        scaledWidth = (int) (bitmap.getWidth() * 4.0);
                        scaledHeight = (int) (bitmap.getHeight() * 4.0);
                        bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                        backgroundImage.setImageBitmap(bitmap);

                        frameLayout.setBackground(backgroundImage.getDrawable());
                    } catch (OutOfMemoryError e) {
                        // On out-of-memory the background falls back to the drawable the ImageView
                        // holds, which is the unblurred original unless the failure came after
                        // setImageBitmap.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // On failure the frame keeps whatever background the layout defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashLogoImageUrl");

            ImageView carWashLogoImageView = (ImageView)rootView.findViewById(R.id.img_car_wash_membership_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);

            String carWashWelcomeText1 = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText1");

            TextView carWashWelcomeTextView = (TextView)rootView.findViewById(R.id.text_car_wash_membership_welcome_1);
            carWashWelcomeTextView.setText(carWashWelcomeText1);

            JSONArray subscriptions = AppManager.getInstance().appContent.getJSONArray("subscriptions");

            // Stays empty when no subscription is flagged primary, and the pricing line then shows
            // no amount.
            String monthlyAmountUSD = "";

            for (int i = 0; i < subscriptions.length(); i++) {
                JSONObject subscription = subscriptions.getJSONObject(i);

                String primaryPlan = subscription.optString("primaryPlan");

                // The first subscription with primaryPlan "Y" wins; later ones are ignored.
                if ("Y".equals(primaryPlan)) {
                    monthlyAmountUSD = subscription.optString("monthlyAmountUSD");
                    break;
                }
            }

            // Drops a whole-dollar suffix: "19.00" becomes "19", and "19.50" is unchanged.
            monthlyAmountUSD = monthlyAmountUSD.replace(".00", "");

            TextView carWashPricing = (TextView)rootView.findViewById(R.id.text_car_wash_membership_pricing);
            carWashPricing.setText("Just " + AppManager.getInstance().getCurrencySymbol() + monthlyAmountUSD + " Per Month");

            continueButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    Log.i("INFO", "Pressed CONTINUE...");

                    swipeLeft();
                }
            });

            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Colors apply only to strings containing "rgb"; anything else keeps the layout's
            // colors.
            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                carWashWelcomeTextView.setTextColor(AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor));
            }

            if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int carWashMembershipButtonColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                // The custom button color replaces the button's background with a rectangle whose
                // 8dp corners are converted to pixels.
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setColor(carWashMembershipButtonColorInt);
                continueButton.setBackground(gd);
            }

            // The left-slide animation instance is shared by the welcome text and the pricing
            // text, so both start together.
            Animation animationSlideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation animationSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation animationSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            carWashLogoImageView.startAnimation(animationSlideInTopFadeIn);
            carWashWelcomeTextView.startAnimation(animationSlideInLeftFadeIn);
            carWashPricing.startAnimation(animationSlideInLeftFadeIn);
            continueButton.startAnimation(animationSlideInBottomFadeIn);

        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipFragment onDetach...");

        super.onDetach();
        // Cleared so the fragment drops its host reference after detach; code that runs later sees
        // null.
        context = null;
    }

    /**
     * Plays a click sound on the root view, so getView() must be non-null, then moves to the next
     * onboarding screen.
     */
    public void swipeLeft() {
        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity)getActivity()).displayFragment("CarWashMembershipOnboarding2", "", false, null);
    }

    /**
     * Runs after a refresh broadcast tagged with this fragment's source and reads the purchased
     * flag from the same cached appContent. A purchase moves to check-in; otherwise Continue is
     * enabled. It relies on continueButton having been assigned in onViewCreated.
     */
    private void checkPurchasedStatus() {
        String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

        Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");

        if (purchased.equals("Y")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
            return;
        }

        continueButton.setEnabled(true);
    }

    /**
     * Holds an explicit fragment reference and filters first on the action, then on the SOURCE
     * extra, so only refreshes requested with this fragment's source tag trigger
     * checkPurchasedStatus; other content broadcasts are ignored.
     */
    public class CarWashMembershipFragmentReceiver extends BroadcastReceiver {
        private CarWashMembershipFragment fragment = null;

        public CarWashMembershipFragmentReceiver(CarWashMembershipFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMembershipFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                // The SOURCE extra is read without a null check, so senders of this action are
                // expected to include it.
                String source = bundle.getString("com.gardenix.GardeNix.SOURCE");
                if (source.equals("com.gardenix.GardeNix.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH")) {
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }
}
