/*
 * Shows a signed-in user's virtual card balance and lets them pick a reload amount before moving
 * on to payment, while signed-out users are sent to an account overview screen instead.
 * onViewCreated builds the static parts once from the app content JSON held by AppManager: a
 * background image that may be blurred, the card name, animations and the payment button. onStart
 * registers a receiver, clears the selection and asks BaseActivity for fresh app content. When
 * content tagged with this fragment's source arrives, the receiver calls refreshView, which
 * redraws the balance, reload buttons and payment summary from that JSON. The chosen amount lives
 * in two fields shared by the reload buttons, refreshView and the payment button, which passes it
 * on to the payment screen.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceMonerisFragment extends Fragment {
    /**
     * Created anew on each onStart and unregistered in onStop, so each registration is paired with
     * one unregistration across start and stop cycles.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Set while the fragment is attached and cleared in onDetach; the animation setup and
     * refreshView build views and dialogs from it.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Assigned only in the logged-in branch of onViewCreated; a null value is how onStart and the
     * receiver tell that refreshView has nothing to draw into.
     */
    TextView virtualCardBalance;
    TextView paymentAmount;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    Button selectPaymentMethodButton;
    /**
     * Null means no reload amount is chosen; otherwise it holds the amount text exactly as it
     * appears in the reloadAmounts list, before display trimming, e.g. "10.00".
     */
    String selectedReloadAmount = null;
    /**
     * Empty means the chosen amount has no bonus; a reload button click sets it together with
     * selectedReloadAmount, and onStart resets both.
     */
    String selectedBonusAmount = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside BalanceMonerisFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    /**
     * Older platform levels call only this overload. On newer ones the framework's
     * onAttach(Context) forwards here, so the context can be assigned twice with the same object.
     */
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside BalanceMonerisFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    /**
     * Both attach overloads lead here, so the field is set whichever one the platform calls.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside BalanceMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside BalanceMonerisFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_balance_moneris, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside BalanceMonerisFragment onViewCreated...");

        try {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userIsLoggedIn = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);
            // The fragment ID, menu title and back-button flag are read in both branches, but only
            // the signed-out branch uses them, handing them on under the pre-login keys.
            String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
            String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Only the logged-in branch sets the view fields used by refreshView, and a
            // JSONException can end it first. onStart therefore calls refreshView only when the
            // user is logged in and the fields are set.
            if (!userIsLoggedIn) {
                // Every value in the map is a string, so the boolean back-button flag is encoded
                // as "Y" or "N".
                HashMap<String, String> data = new HashMap<>();
                data.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                data.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                data.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (preLoginIncludeBackButton ? "Y" : "N"));
                data.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                data.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                data.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                data.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                data.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, data);
            } else {
                // getJSONObject and getString throw JSONException when styles or the URL is
                // missing, and the catch at the end of the method then skips the rest of this
                // branch, leaving every view field null.
                final String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // The image is loaded into a detached ImageView that is never added to the layout;
                // it only holds the loaded drawable so it can be set as the container's
                // background.
                final ImageView imageView = new ImageView(view.getContext());
                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_balance_moneris_container);

                // Loading is asynchronous, so the callbacks run later, after the rest of this
                // branch has already set up the screen.
                Picasso.with(view.getContext()).
                        load(viewBackgroundImageUrl).
                        into(imageView, new Callback() {
                            /**
                             * Callback indicating the image was successfully loaded.
                             */
                            @Override
                            public void onSuccess() {
                                Log.i("INFO","Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

                                // blur unless the styles explicitly set a value other than "Y"
                                boolean enableBlur = true;
                                JSONObject stylesContent = AppManager.getInstance().appContent.optJSONObject("styles");
                                // The comparison is case-sensitive, so "N" or "y" both turn blur
                                // off, while a missing key or an empty string keeps it on.
                                String viewBackgroundImageBlur = stylesContent.optString("viewBackgroundImageBlur");
                                if (!viewBackgroundImageBlur.isEmpty() && (viewBackgroundImageBlur.isEmpty() || !viewBackgroundImageBlur.equals("Y"))) {
                                    enableBlur = false;
                                }

                                if (enableBlur) {
                                    try {
                                        Bitmap originalBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                        // Blurring a quarter-size copy and scaling it back up by
                                        // four keeps the blur cheap; e.g. a 1080x1920 bitmap is
                                        // blurred at 270x480 and returned to 1080x1920, while int
                                        // truncation can drop a few pixels, e.g. a width of 1081
                                        // becomes 270 and then 1080.
                                        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)(originalBitmap.getWidth()*0.25), (int)(originalBitmap.getHeight()*0.25), false);
                                        Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                                        blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int)(blurredBitmap.getWidth()*4.0), (int)(blurredBitmap.getHeight()*4.0), false);
                                        imageView.setImageBitmap(blurredBitmap);
                                    } catch (OutOfMemoryError e) {
                                        Log.e("ERROR","OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                                    }
                                }

                                // Runs on every successful load, blurred or not, so the container
                                // gets the loaded image either way.
                                frameLayout.setBackground(imageView.getDrawable());
                            }

                            /**
                             * Callback indicating the image could not be successfully loaded.
                             */
                            @Override
                            public void onError() {
                                // On failure the container keeps whatever background the layout
                                // gives it.
                                Log.i("INFO","Failed to Load Background Image with Picasso...");
                            }
                        });

                String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");
                ((TextView)  view.findViewById(R.id.text_virtual_card_name)).setText(virtualCardName);

                virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);
                reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);
                paymentAmount = (TextView) view.findViewById(R.id.text_balance_moneris_payment_amount);
                selectPaymentMethodButton = (Button) view.findViewById(R.id.button_balance_moneris_select_payment_method);
                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO","Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Falls back to "0" for each value when nothing was picked or the pick had
                        // no bonus, so the payment screen receives a string for both keys.
                        String selectedReloadAmount = "0";
                        if (BalanceMonerisFragment.this.selectedReloadAmount != null) {
                            selectedReloadAmount = BalanceMonerisFragment.this.selectedReloadAmount;
                        }
                        String selectedBonusAmount = "0";
                        if (!BalanceMonerisFragment.this.selectedBonusAmount.isEmpty()) {
                            selectedBonusAmount = BalanceMonerisFragment.this.selectedBonusAmount;
                        }
                        HashMap<String, String> data = new HashMap<>();
                        data.put("com.gardenix.GardeNix.KEY_BALANCE_RELOAD_AMOUNT", selectedReloadAmount);
                        data.put("com.gardenix.GardeNix.KEY_BALANCE_RELOAD_BONUS_AMOUNT", selectedBonusAmount);
                        ((TabsActivity) getActivity()).displayFragment("BalanceMonerisPayment", "Payment Details", true, data);
                    }
                });

                // Uses the context field set in onAttach. The same left-slide animation instance
                // is started on the call-to-action text and on the scroll view, so both move
                // together.
                Animation animationSlideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation animationSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation animationSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
                RelativeLayout balanceMonerisBottomContainer = (RelativeLayout) view.findViewById(R.id.balance_moneris_bottom_container);
                TextView textViewCallToAction = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

                virtualCardContainer.startAnimation(animationSlideInTopFadeIn);
                textViewCallToAction.startAnimation(animationSlideInLeftFadeIn);
                reloadButtonScrollview.startAnimation(animationSlideInLeftFadeIn);
                balanceMonerisBottomContainer.startAnimation(animationSlideInBottomFadeIn);
            }
        } catch (JSONException e) {
            // Any JSONException from a required lookup ends the method here, and the screen stays
            // as inflated without its data.
            Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside BalanceMonerisFragment onStart...");
        super.onStart();

        // register the broadcast receiver for new app content:
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new BalanceMonerisFragmentReceiver(this);
        // The receiver is registered before getAppContent is requested below, so it is already in
        // place when the reply is broadcast.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Each start clears the choice, so on returning to this screen no amount is selected and,
        // once refreshView runs, the payment button is disabled.
        selectedReloadAmount = null;
        selectedBonusAmount = "";

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userIsLoggedIn = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);

        // The customer is fetched only when none is cached and the user is signed in.
        if (AppManager.getInstance().monerisCustomer == null && userIsLoggedIn)
            ((BaseActivity) getActivity()).monerisGetCustomer();

        // request the latest app content; the receiver refreshes the view when it arrives:
        ((BaseActivity) getActivity()).getAppContent("com.gardenix.GardeNix.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        if (userIsLoggedIn && virtualCardBalance != null) {
            refreshView();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside BalanceMonerisFragment onStop...");
        super.onStop();
        // Unregisters the receiver created in the matching onStart.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside BalanceMonerisFragment onDetach...");
        super.onDetach();
        // Cleared on detach; code that builds views or dialogs from this field has to run while
        // the fragment is attached.
        context = null;
    }

    /**
     * Redraws the dynamic part of the screen from the current app content and selection: the
     * balance, a one-time credit alert, reload buttons rebuilt from scratch, the payment summary
     * and the payment button state. It is called from onStart, from the receiver and after each
     * reload button click, and it needs the view fields from onViewCreated to be non-null.
     */
    private void refreshView() {
        Log.i("INFO","Refresh View...");

        Drawable selectPaymentMethodButtonBackground;
        // Read once at the top; the payment button's background and its enabled state at the end
        // both follow this value.
        boolean paymentAmountSelected = (selectedReloadAmount != null);

        // getDrawable with a theme argument exists only from Lollipop on, so older devices use the
        // one-argument form. The disabled drawable is the default and is replaced just below when
        // an amount is chosen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            selectPaymentMethodButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            selectPaymentMethodButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (paymentAmountSelected) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                selectPaymentMethodButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                selectPaymentMethodButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        // optString returns an empty string when the key is absent, and the empty check below then
        // skips the alert.
        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");

        // The alert is shown only while the saved flag is unset, and the flag is set right after
        // the dialog appears. E.g. downloadCredit "5.00" with the flag unset shows the alert once,
        // while "0.00" or an empty value never does.
        if(!downloadCredit.isEmpty() && Double.valueOf(downloadCredit) > 0.00 && downloadCreditAlertDisplayed == false) {
            String firstName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME", "");
            // With no stored first name the localized generic title is used; otherwise the name is
            // put into the title.
            String title = (firstName.isEmpty() ? AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CONGRATULATIONS") : "Congratulations, " + firstName + "!");
            String message = "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.gardenix.GardeNix.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // commit writes synchronously, so the flag is stored before the next refresh checks
            // it.
            editor.commit();
        }

        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        virtualCardBalance.setText(currencySymbol + balanceAmount);

        // The buttons are removed and rebuilt on every refresh, so the horizontal scroll position
        // is saved here and restored after the loop. This keeps the row from jumping back to its
        // start after a tap.
        int reloadButtonScrollPos = reloadButtonScrollview.getScrollX();
        reloadButtonContainer.removeAllViews();
        int padding = AppManager.getInstance().getPixelValueFromDpValue(10); // 10 dp padding inside each button
        int margin = AppManager.getInstance().getPixelValueFromDpValue(5); // 5 dp margin on each side of buttons

        // Runs of two or three commas collapse to one before splitting; e.g. "10.00+2.00,,25.00"
        // becomes ["10.00+2.00", "25.00"]. An empty value splits into a single empty entry, which
        // still produces one button.
        String[] reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts").replace(",,,", ",").replace(",,", ",").split(",");
        for (String amount : reloadAmounts) {
            String reloadAmount = amount;
            String bonusAmount = "";

            // The bonus is the text after the last "+", taken only when something follows it; e.g.
            // "10.00+2.00" gives "2.00", and "10.00+" gives no bonus.
            if (reloadAmount.lastIndexOf("+") >= 0 && reloadAmount.lastIndexOf("+") + 1 < reloadAmount.length()) {
                bonusAmount = reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1);
            }
            // The reload amount is the text before the first "+", e.g. "10.00+2.00" gives "10.00".
            if (reloadAmount.indexOf("+") >= 0) {
                reloadAmount = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }

            // Each entry becomes a clickable vertical LinearLayout acting as a button, holding the
            // amount line and, when present, a bonus line.
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            Drawable buttonBackground;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            } else {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }

            // The highlight is matched on the reload text alone, so two entries with the same
            // amount but different bonuses both appear selected.
            if (selectedReloadAmount != null && reloadAmount.equals(selectedReloadAmount)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                } else {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            // The width is a fixed 300 pixels with weight 1, while margins and padding are
            // converted from dp.
            LinearLayout.LayoutParams linearLayoutLayoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            linearLayoutLayoutParams.setMargins(margin, 0, margin, 0);
            linearLayout.setLayoutParams(linearLayoutLayoutParams);
            linearLayout.setBackground(buttonBackground);
            linearLayout.setPadding(padding, padding, padding, padding);
            linearLayout.setClickable(true);
            linearLayout.setGravity(Gravity.CENTER);
            // Final copies let the click listener capture this entry's values.
            final String clickedReloadAmount = reloadAmount;
            final String clickedBonusAmount = bonusAmount;
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO","Selected Reload Amount [" + clickedReloadAmount + "], Bonus Amount [" + clickedBonusAmount + "]");
                    // A click stores the choice in the shared fields and redraws everything, which
                    // moves the highlight, updates the summary and enables the payment button.
                    BalanceMonerisFragment.this.selectedReloadAmount = clickedReloadAmount;
                    BalanceMonerisFragment.this.selectedBonusAmount = clickedBonusAmount;
                    refreshView();
                }
            });

            TextView textViewAmount = new TextView(context);
            // replace removes every ".00", so "100.00" shows as "100", while "10.50" is left
            // unchanged.
            textViewAmount.setText(currencySymbol + reloadAmount.replace(".00", ""));
            textViewAmount.setPadding(0, 0, 0, 0);
            textViewAmount.setAllCaps(false);
            textViewAmount.setGravity(Gravity.CENTER);
            textViewAmount.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            textViewAmount.setTextSize(18);
            textViewAmount.setTextColor(Color.rgb(255, 255, 255));
            textViewAmount.setBackgroundColor(Color.TRANSPARENT);
            textViewAmount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            linearLayout.addView(textViewAmount);

            // The bonus line is added only when the entry had text after its last "+".
            if (!bonusAmount.isEmpty()) {
                TextView textViewBonusAmount = new TextView(context);
                textViewBonusAmount.setText("+ " + currencySymbol + bonusAmount + " FREE");
                textViewBonusAmount.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                textViewBonusAmount.setAllCaps(false);
                textViewBonusAmount.setGravity(Gravity.CENTER);
                textViewBonusAmount.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                textViewBonusAmount.setTextSize(11);
                textViewBonusAmount.setTextColor(Color.rgb(255, 255, 255));
                textViewBonusAmount.setBackgroundColor(Color.TRANSPARENT);
                textViewBonusAmount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                linearLayout.addView(textViewBonusAmount);
            }

            reloadButtonContainer.addView(linearLayout);
        }

        // Restores the scroll position saved before the rebuild.
        reloadButtonScrollview.setScrollX(reloadButtonScrollPos);

        // The prompt is yellow while nothing is chosen and turns white once a choice exists.
        int color = Color.rgb(255, 255, 0);
        String paymentAmountString = "Select reload amount above";

        if (selectedReloadAmount != null) {
            color = Color.rgb(255, 255, 255);
            // E.g. reload "10.00" with bonus "2.00" and symbol "$" gives "$10 (+ $2.00 FREE)"; the
            // bonus keeps its ".00" because only the reload amount is trimmed.
            if (selectedBonusAmount.isEmpty())
                paymentAmountString = currencySymbol + selectedReloadAmount.replace(".00", "");
            else paymentAmountString = currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " FREE)";
        }

        paymentAmount.setText(paymentAmountString);
        paymentAmount.setTextColor(color);

        selectPaymentMethodButton.setEnabled(paymentAmountSelected);
        selectPaymentMethodButton.setBackground(selectPaymentMethodButtonBackground);
    }

    /**
     * Registered in onStart and unregistered in onStop; it keeps an explicit reference to the
     * fragment whose view it refreshes.
     */
    public class BalanceMonerisFragmentReceiver extends BroadcastReceiver {

        private BalanceMonerisFragment fragment = null;

        public BalanceMonerisFragmentReceiver(BalanceMonerisFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "BalanceMonerisFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // onStart adds only this action to the filter, but the action is still checked before
            // the extras are read.
            if(intent.getAction().equals("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                final Bundle bundleExtras = intent.getExtras();
                String source = bundleExtras.getString("com.gardenix.GardeNix.SOURCE");

                // Only content requested under this fragment's own source tag triggers a refresh.
                // Broadcasts from other sources are ignored. Signed out, the view fields stay
                // unassigned and there is nothing to refresh.
                if (source.equals("com.gardenix.GardeNix.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH") && fragment.virtualCardBalance != null)
                    fragment.refreshView();
            }
        }
    }
}
