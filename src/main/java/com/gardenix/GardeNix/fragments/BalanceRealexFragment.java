/*
 * Shows the signed-in user's virtual card balance and a horizontal strip of reload amounts, then
 * passes the chosen amount and bonus to a payment fragment. Signed-out users are sent to an
 * account overview fragment instead. onViewCreated binds the views, loads and optionally blurs a
 * background image, and wires the pay button. onStart resets the selection, registers a receiver
 * and asks the activity for fresh app content. refreshView rebuilds the balance, the amount
 * buttons and the pay button from AppManager's shared appContent JSON, and it runs on start, on
 * each matching content broadcast and on each amount tap.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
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

public class BalanceRealexFragment extends Fragment
{
    /**
     * Host context, stored in onAttach and cleared in onDetach. refreshView uses it for the credit
     * dialog and for every view it creates, so it needs the fragment attached.
     */
    Context context;
    /**
     * A new receiver is created and registered in each onStart, and that same instance is
     * unregistered in onStop.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Assigned only on the signed-in path of onViewCreated. A null here tells onStart and the
     * receiver that there is no view to refresh.
     */
    TextView virtualCardBalance;
    LinearLayout reloadButtonContainer;
    HorizontalScrollView reloadButtonScrollview;
    /**
     * Reload part of the tapped amount, the text before any "+". Null means nothing is selected,
     * which leaves the pay button disabled and shows the prompt text.
     */
    String selectedReloadAmount = null;
    /**
     * Bonus part of the tapped amount, the text after the last "+". Empty means the selected entry
     * has no bonus.
     */
    String selectedBonusAmount = "";
    TextView paymentAmount;
    Button payButton;
    /**
     * Container whose background receives the loaded, possibly blurred, image.
     */
    FrameLayout frameLayout;

    /**
     * Inner receiver that holds its own reference to the fragment it refreshes. It reacts only to
     * the content-received action.
     */
    public class BalanceRealexFragmentReceiver extends BroadcastReceiver
    {
        private BalanceRealexFragment fragment = null;
        public BalanceRealexFragmentReceiver(BalanceRealexFragment fragment)
        {
            this.fragment = fragment;
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "BalanceRealexFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                // The source must match the tag passed to getAppContent in onStart. Other content
                // broadcasts for the same action are ignored. The intent is assumed to carry
                // extras with this key. Signed out, the view fields stay unassigned and there is
                // nothing to refresh.
                if (intent.getExtras().getString("com.gardenix.GardeNix.SOURCE").equals("com.gardenix.GardeNix.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH") && fragment.virtualCardBalance != null)
                {
                    fragment.refreshView();
                }
            }
        }
    }

    /**
     * Each onAttach overload stores the context, so the field is set whichever overload the
     * platform calls.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /*
     * Deprecated as of API 23.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside BalanceRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside BalanceRealexFragment onCreateView...");

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_balance_realex, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside BalanceRealexFragment onViewCreated...");

        try
        {
            SharedPreferences sharedPreferences = null;
            boolean isUserLoggedIn = false;
            String fragmentId = "";
            String menuItemTitle = "";
            boolean includeBackButton = false;

            // A missing login key reads as false, so a fresh install takes the signed-out branch.
            sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            isUserLoggedIn = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);

            // The arguments are assumed present. On the signed-out path they are handed back as
            // pre-login values so the user can return here after signing in.
            fragmentId = getArguments().getString("FRAGMENT_ID");
            menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");

            includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Logged-out users never reach the else branch, so the view fields stay unassigned.
            // A JSONException can also end the else branch before they are set. onStart checks the
            // same flag, and that the fields are set, before calling refreshView.
            if (isUserLoggedIn == false)
            {
                HashMap<String, String> additionalInfoMap;

                /*
                 * Set the pre-login parameters so the user is brought back here after logging in.
                 */
                additionalInfoMap = new HashMap<String, String>();
                additionalInfoMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                additionalInfoMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The map holds only strings, so the boolean is encoded as "Y" or "N".
                additionalInfoMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
                additionalInfoMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                additionalInfoMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                additionalInfoMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                additionalInfoMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                additionalInfoMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, additionalInfoMap);
            }

            else
            {
                // getJSONObject and getString throw JSONException when a key is missing. That
                // jumps to the catch below and skips all later view binding.
                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // This ImageView is never added to the layout. It only serves as Picasso's target
                // to hold the decoded drawable, which then becomes the frame's background.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = (FrameLayout)view.findViewById(R.id.fragment_balance_realex_container);

                // The load is asynchronous, so the callback runs after onViewCreated has returned.
                // The rest of this branch binds views without waiting for the image.
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                        // Blurring applies when the style value is empty or exactly "Y". For
                        // example, "N" takes the else branch and the image is used unblurred.
                        if ((viewBackgroundImageBlur.isEmpty()) || ((viewBackgroundImageBlur.isEmpty() == false) && (viewBackgroundImageBlur.equals("Y"))))
                        {
                            try
                            {
                                /*
                                 * Get the background image and blur it.
                                 */
                                Bitmap src = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();

                                /*
                                 * Scale the background image down to a quarter of its real size before blurring.
                                 */
                                int width = src.getWidth();
                                // The blur runs on a quarter-size copy, which then comes back at
                                // four times its size. For example, a 1080x1920 bitmap becomes
                                // 270x480 and then 1080x1920 again. A width of 1081 truncates to
                                // 270 and returns as 1080.
                                width = (int)(width * 0.25);
                                int height = src.getHeight();
                                height = (int)(height * 0.25);

                                // Passing false for the filter flag scales without bilinear
                                // filtering.
                                src = Bitmap.createScaledBitmap(src, width, height, false);
                                src = AppManager.getInstance().blurImage(src);

                                /*
                                 * Scale it up from its quarter size back to the actual size now.
                                 */
                                width = src.getWidth();
                                width = (int)(width * 4.0);
                                height = src.getHeight();
                                height = (int)(height * 4.0);
                                src = Bitmap.createScaledBitmap(src, width, height, false);
                                backgroundImage.setImageBitmap(src);
                                // Uses the ImageView's new drawable, which now wraps the blurred
                                // and rescaled bitmap.
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }

                            catch (OutOfMemoryError e)
                            {
                                /*
                                 * Just use the regular background image if not enough memory left for blur.
                                 */
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                // Falls back to whatever the ImageView holds: the original image,
                                // unless setImageBitmap had already run.
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        else
                        {
                            /*
                             * Just display the regular background image.
                             */
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    @Override
                    public void onError()
                    {
                        // On failure no background is set, so the frame keeps whatever background
                        // its layout gives it.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                // Fills the card name from the balance section. A missing key throws into the
                // catch below, before the balance view is bound.
                String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");
                ((TextView)view.findViewById(R.id.text_virtual_card_name)).setText(virtualCardName);

                virtualCardBalance = (TextView)view.findViewById(R.id.text_virtual_card_balance);
                reloadButtonScrollview = (HorizontalScrollView)view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = (LinearLayout)view.findViewById(R.id.reload_buttons_container);
                paymentAmount = (TextView)view.findViewById(R.id.text_balance_realex_payment_amount);
                payButton = (Button)view.findViewById(R.id.button_balance_realex_pay);
                payButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        HashMap<String, String> additionalInfoMap;

                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        // The local names shadow the fields, which is why the fields are read
                        // through BalanceRealexFragment.this. The "0" defaults keep null and empty
                        // values out of the map passed to the payment fragment.
                        String selectedReloadAmount = "0";
                        String selectedBonusAmount = "0";

                        if (BalanceRealexFragment.this.selectedReloadAmount != null)
                        {
                            selectedReloadAmount = BalanceRealexFragment.this.selectedReloadAmount;
                        }

                        if (BalanceRealexFragment.this.selectedBonusAmount.isEmpty() == false)
                        {
                            selectedBonusAmount = BalanceRealexFragment.this.selectedBonusAmount;
                        }

                        additionalInfoMap = new HashMap<String, String>();
                        // The payment fragment receives the reload and bonus values as text,
                        // exactly as parsed from the reloadAmounts entry, without the ".00"
                        // trimming used for display.
                        additionalInfoMap.put("com.gardenix.GardeNix.KEY_BALANCE_RELOAD_AMOUNT", selectedReloadAmount);
                        additionalInfoMap.put("com.gardenix.GardeNix.KEY_BALANCE_RELOAD_BONUS_AMOUNT", selectedBonusAmount);

                        ((TabsActivity)getActivity()).displayFragment("BalanceRealexHostedPaymentPage", "", false, additionalInfoMap);
                    }
                });

                // The animations are loaded with the stored context. The left-slide instance is
                // shared by the call-to-action text and the amount strip, so both run on one
                // animation.
                Animation anim_slide_in_top_fade_in = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation anim_slide_in_left_fade_in = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation anim_slide_in_bottom_fade_in = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                RelativeLayout layout_virtual_card_container = (RelativeLayout)view.findViewById(R.id.virtual_card_container);
                RelativeLayout layout_balance_realex_bottom_container = (RelativeLayout)view.findViewById(R.id.balance_realex_bottom_container);
                TextView text_view_virtual_card_call_to_action = (TextView)view.findViewById(R.id.text_virtual_card_call_to_action);

                layout_virtual_card_container.startAnimation(anim_slide_in_top_fade_in);
                text_view_virtual_card_call_to_action.startAnimation(anim_slide_in_left_fade_in);
                reloadButtonScrollview.startAnimation(anim_slide_in_left_fade_in);
                layout_balance_realex_bottom_container.startAnimation(anim_slide_in_bottom_fade_in);
            }
        }

        catch (JSONException e)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart()
    {
        // Registration happens before the content request, so the broadcast that answers the
        // request can reach the receiver. The selection is reset, so each start begins with no
        // amount chosen.
        Log.i("INFO", "Inside BalanceRealexFragment onStart...");

        super.onStart();

        /*
         * Setup the Broadcast Receiver.
         */
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new BalanceRealexFragmentReceiver(this);

        // The receiver is registered on the activity, so onStop must unregister this same instance
        // before the next onStart replaces the field.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        selectedReloadAmount = null;
        selectedBonusAmount = "";

        /*
         * Refresh the appContent to update the view.
         */
        ((BaseActivity)getActivity()).getAppContent("com.gardenix.GardeNix.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        // The same login check as onViewCreated, combined with the bound-view check. Together they
        // let the cached appContent show at once while the requested refresh is pending.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean isUserLoggedIn = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);

        if ((isUserLoggedIn == true) && (virtualCardBalance != null))
        {
            // Draws from the appContent already cached in AppManager. The receiver redraws when
            // the refreshed content arrives.
            refreshView();
        }
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside BalanceRealexFragment onStop...");

        super.onStop();

        // Unregisters the receiver set up in onStart, keeping registrations paired across repeated
        // start and stop cycles.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside BalanceRealexFragment onDetach...");

        super.onDetach();

        // After this, refreshView cannot build the dialog or the amount views until the fragment
        // is attached again.
        this.context = null;
    }

    /**
     * Rebuilds every dynamic part of the signed-in view from AppManager.appContent. It needs the
     * bound view fields and an attached context. It is called from onStart, from the receiver, and
     * from each amount tap, so it must be safe to repeat. Every button is recreated on each call.
     */
    private void refreshView()
    {
        SharedPreferences sharedPreferences = null;
        TextView textView = null;
        String virtualCardBalanceText = "";

        Log.i("INFO", "Refresh View...");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // This flag is persisted, so the credit dialog appears once overall rather than on every
        // refresh or restart.
        boolean creditAlertDisplayed = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");

        // A non-empty downloadCredit must parse as a number. optString gives an empty string for
        // a missing key, which counts as no credit.
        if ((downloadCredit.isEmpty() == false) && (Double.valueOf(downloadCredit) > 0) && (creditAlertDisplayed == false))
        {
            AlertDialog alertDialog;
            String dialogTitle;
            String dialogMessage;

            String userFirstName = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME", "");

            if (userFirstName.isEmpty())
            {
                dialogTitle = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CONGRATULATIONS");
            }

            else
            {
                // With a stored first name the title is personalised, for example
                // "Congratulations, Ann!". Otherwise a localized string is used.
                dialogTitle = "Congratulations, " + userFirstName + "!";
            }

            // The credit is shown exactly as received. For example, a downloadCredit of "5" and a
            // symbol of € give "a FREE €5 credit".
            dialogMessage = "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(dialogTitle);
            alertDialog.setMessage(dialogMessage);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();

            // commit writes synchronously, so the flag is stored before any later refresh reads
            // it.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.gardenix.GardeNix.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            editor.commit();
        }

        // optString returns an empty string for a missing balanceAmount, so the view then shows
        // only the currency symbol.
        virtualCardBalanceText = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        virtualCardBalance.setText(currencySymbol + virtualCardBalanceText);

        // removeAllViews empties the strip. Its scroll offset is saved here and restored after the
        // rebuild, so a tap does not jump the strip back to its start.
        int reloadButtonScrollX = reloadButtonScrollview.getScrollX();
        reloadButtonContainer.removeAllViews();

        int pixelValuePadding = AppManager.getInstance().getPixelValueFromDpValue(10);
        int pixelValueMargin = AppManager.getInstance().getPixelValueFromDpValue(5);

        // The entries are comma-separated, each with an optional "+bonus" suffix, for example
        // "10.00+2.00,20.00,,50.00+5".
        String reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");

        // Collapses runs of commas so they do not produce empty entries. ",,," becomes "," here,
        // and a remaining ",," becomes "," below. A run of four becomes ",," at this step and ","
        // at the next. The example above becomes "10.00+2.00,20.00,50.00+5".
        if (reloadAmounts.indexOf(",,,") >= 0)
        {
            reloadAmounts = reloadAmounts.replace(",,,", ",");
        }

        if (reloadAmounts.indexOf(",,") >= 0)
        {
            reloadAmounts = reloadAmounts.replace(",,", ",");
        }

        // String.split drops trailing empty strings, so a trailing comma adds no button.
        String[] reloadAmountsArray = reloadAmounts.split(",");

        for (final String reloadAmount : reloadAmountsArray)
        {
            Drawable scrollViewButtonImage = null;

            String reloadAmountText = reloadAmount;
            String bonusAmountText = "";

            // The bonus is the text after the last "+". For example, "50.00+5" gives bonus "5",
            // and "10+2+3" gives "3". A trailing "+" in "10.00+" fails the length check and leaves
            // the bonus empty.
            if (reloadAmount.lastIndexOf("+") >= 0)
            {
                if (reloadAmount.lastIndexOf("+") + 1 < reloadAmount.length())
                {
                    bonusAmountText = reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1);
                }
            }

            // The reload amount is the text before the first "+". For example, "50.00+5" gives
            // "50.00" and "10+2+3" gives "10". An entry without "+" is used whole.
            if (reloadAmount.indexOf("+") >= 0)
            {
                reloadAmountText = reloadAmountText.substring(0, reloadAmountText.indexOf("+"));
            }

            // Final copies for the click listener below, which captures them per button.
            final String reloadAmountValue = reloadAmountText;
            final String bonusAmountValue = bonusAmountText;

            /*
             * Each amount button is a LinearLayout holding the amount and an optional bonus line.
             */
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // getDrawable(int, Theme) exists only from API 21, so older platforms use the
            // one-argument form. Every button starts with the disabled look.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                scrollViewButtonImage = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            }

            else
            {
                scrollViewButtonImage = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }

            // Only the reload part is compared. Two entries with the same reload amount but
            // different bonuses would both appear selected.
            if ((selectedReloadAmount != null) && (reloadAmountText.equals(selectedReloadAmount)))
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    scrollViewButtonImage = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                }

                else
                {
                    scrollViewButtonImage = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            // Fixed width of 300 pixels with weight 1. The 5 dp margins on each side space the
            // buttons, and the 10 dp padding below insets their text.
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            linearLayoutParams.setMargins(pixelValueMargin, 0, pixelValueMargin, 0);
            linearLayout.setLayoutParams(linearLayoutParams);
            linearLayout.setBackground(scrollViewButtonImage);
            linearLayout.setPadding(pixelValuePadding, pixelValuePadding, pixelValuePadding, pixelValuePadding);
            linearLayout.setClickable(true);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            linearLayout.setOnClickListener
            (
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Log.i("INFO", "Selected Reload Amount [" + reloadAmountValue + "], Bonus Amount [" + bonusAmountValue + "]");
                            // Stores the tapped entry and redraws everything, so the highlight
                            // moves, the payment text updates and the pay button becomes enabled.
                            selectedReloadAmount = reloadAmountValue;
                            selectedBonusAmount = bonusAmountValue;
                            refreshView();
                        }
                    }
            );

            textView = new TextView(context);

            // Only a literal ".00" is removed for display. For example, "20.00" shows as "20"
            // while "20.50" stays "20.50".
            textView.setText(currencySymbol + reloadAmountText.replace(".00", ""));
            textView.setPadding(0, 0, 0, 0);
            textView.setAllCaps(false);
            textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            textView.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
            textView.setBackgroundColor(Color.TRANSPARENT);
            linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            textView.setLayoutParams(linearLayoutParams);
            linearLayout.addView(textView);

            // A second, smaller line is added only when the entry has a bonus, for example "+ €5
            // BONUS".
            if (bonusAmountText.isEmpty() == false)
            {
                textView = new TextView(context);
                textView.setText("+ " + currencySymbol + bonusAmountText + " BONUS");
                textView.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                textView.setAllCaps(false);
                textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

                textView.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
                textView.setBackgroundColor(Color.TRANSPARENT);
                linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                textView.setLayoutParams(linearLayoutParams);
                linearLayout.addView(textView);
            }

            // Buttons are appended in the order they appear in reloadAmounts.
            reloadButtonContainer.addView(linearLayout);
        }

        // Restores the offset saved before removeAllViews.
        reloadButtonScrollview.setScrollX(reloadButtonScrollX);

        /*
         * The pay button is enabled once the user has selected a reload amount.
         */
        boolean payButtonEnabled = false;

        // The payment text is yellow while it prompts for a selection and turns white once an
        // amount is chosen.
        int paymentAmountColor = Color.rgb(0xFF, 0xFF, 0x00);

        if (selectedReloadAmount != null)
        {
            payButtonEnabled = true;
            paymentAmountColor = Color.rgb(0xFF, 0xFF, 0xFF);
        }

        String paymentText = "";

        if (payButtonEnabled)
        {
            if (selectedBonusAmount.isEmpty())
            {
                paymentText = currencySymbol + selectedReloadAmount.replace(".00", "");
            }

            else
            {
                // For example, reload "25.00" and bonus "5" with a symbol of € give "€25 (+ €5
                // BONUS)".
                paymentText = currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " BONUS)";
            }
        }

        else
        {
            paymentText = "Select reload amount above";
        }

        paymentAmount.setText(paymentText);
        paymentAmount.setTextColor(paymentAmountColor);

        Drawable buttonDrawable = null;
        Drawable enabledButtonDrawable = null;
        Drawable disabledButtonDrawable = null;

        // The enabled drawable is loaded only when it will be used, while the disabled one is
        // always loaded. The same API 21 split applies as for the amount buttons.
        if (payButtonEnabled)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                enabledButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action);
            }

            else
            {
                enabledButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action, null);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            disabledButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }

        else
        {
            disabledButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (payButtonEnabled)
        {
            buttonDrawable = enabledButtonDrawable;
        }

        else
        {
            buttonDrawable = disabledButtonDrawable;
        }

        // Enabling and the background are set together, so a disabled button always shows the
        // disabled drawable and ignores taps until an amount is chosen.
        payButton.setEnabled(payButtonEnabled);
        payButton.setBackground(buttonDrawable);
    }
}
