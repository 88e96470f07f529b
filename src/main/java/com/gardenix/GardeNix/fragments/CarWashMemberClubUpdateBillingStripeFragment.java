/*
 * Runs the billing step of a vehicle membership plan change. It shows the vehicle, the new plan
 * and its price, lets the user pick or enter a card, and on confirmation subscribes the customer
 * to the new plan through a web service. Screen data comes from a serialized parameter map in the
 * fragment arguments, while card and customer state live on the AppManager singleton; onStart asks
 * the host activity for the customer record and a broadcast later triggers a re-render.
 * refreshView is the one place that recomputes the card label, price text and register button
 * state, and almost every event ends by calling it. For taxed plans, a saved billing ZIP and a
 * completed tax request are needed before the button stays enabled.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is kept in plain fields that survive across refreshView calls. The card itself is
 * read from the widget each time, or from the one kept in AppManager.
 */
public class CarWashMemberClubUpdateBillingStripeFragment extends Fragment {
    /**
     * Host context, stored in onAttach and cleared in onDetach. The alert dialogs and the keyboard
     * manager are built from it, so they need the fragment to be attached.
     */
    Context context;
    /**
     * Created again in each onStart and unregistered in onStop, so it only receives broadcasts
     * while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;

    TextView planMonthlyPrice;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    RelativeLayout stripeCardInputWidgetContainer;
    TextView stripeCardInputCompleteButton;
    FrameLayout frameLayout;
    Button registerButton;

    /**
     * Its getCard returns a card only when number, expiry and CVC are all complete and valid,
     * otherwise null. Most checks below treat that null as nothing entered.
     */
    CardInputWidget stripeCardInputWidget;

    /**
     * Set only after a tax response succeeds. While it is false and a ZIP is saved, every
     * refreshView for a taxed plan disables the button and sends another tax request.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * Tax rate and amount as text from the ZIP response, empty until then. The amount feeds the
     * price line, and both go into the saved order details.
     */
    String sSalesTaxRate = "";
    String sSalesTaxAmount = "";
    /**
     * Raised by the card editor's Done control, so the next refreshView for a taxed plan asks for
     * the ZIP again. refreshView clears it as soon as it acts on it.
     */
    boolean defaultSourceUpdated = false;
    /**
     * Filled from the subscribe response just before processSuccessfulPayment runs, which sends it
     * with the order details. It stays empty if no subscription succeeded.
     */
    String stripeSubscriptionId = "";

    /**
     * On newer platforms the framework's onAttach(Context) forwards to onAttach(Activity) when the
     * host is an activity, so the context may be stored twice with the same object. Older
     * platforms call only the Activity form, which is why both overrides exist.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Context)...");

        this.onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Activity)...");

        this.onAttachToContext(activity);
    }

    /**
     * Both attach overloads end here, so the context is stored in one place.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreate...");
    }

    /**
     * attachToRoot is false because the framework adds the returned view to the container itself.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_update_billing_stripe, container, false);
    }

    /**
     * Binds every view and wires every handler, and only then calls refreshView. refreshView
     * writes to the price, card and button views and would fail on fields that are still unset.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onViewCreated...");

        Bundle bundle = this.getArguments();
        // Every screen value comes from this serializable map. It is read again wherever it is
        // needed instead of being cached in fields, and the same map is handed back when BACK is
        // pressed.
        final HashMap<String, Object> parametersMap = (HashMap<String,Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sVehicleMake = (String)parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_MAKE");
        final String sVehicleModel = (String)parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_MODEL");
        final String sVehicleColor = (String)parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_COLOR");
        final String sLicensePlateNumber = (String)parametersMap.get("com.gardenix.GardeNix.KEY_LICENSE_PLATE_NUMBER");
        final String sPlanName = (String)parametersMap.get("com.gardenix.GardeNix.KEY_UPDATED_PLAN_NAME");
        final String sPlanId = (String)parametersMap.get("com.gardenix.GardeNix.KEY_UPDATED_PLAN_ID");

        ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_billing_back_button);
        // Goes back to the plan update screen with the same parameter map, so the data that screen
        // passed in comes back with it.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", false, parametersMap);
            }
        });

        // Show the current vehicle
        String sDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
        // For example, 'Sedan', 'LX', 'Blue' and plate 'ABC123' give 'Sedan LX Blue (ABC123)'. An
        // empty plate leaves off the part in brackets.
        if (!sLicensePlateNumber.isEmpty()) {
            sDescription += " (" + sLicensePlateNumber + ")";
        }

        TextView textView = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
        textView.setText(sDescription);

        // Show the currently selected plan
        textView = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
        textView.setText(sPlanName);

        // Only bound here. Its text is written by refreshView, because it depends on the sales tax
        // that arrives later.
        this.planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);

        // Show the card selection control, and set up the click handler
        this.cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
        // Tapping the card label or the arrow icon beside it does the same thing: it shows or
        // hides the card entry panel and re-renders.
        this.cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                toggleStripeCardInputContainer();
            }
        });

        this.selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
        // Tints the arrow icon white.
        this.selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        this.selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                toggleStripeCardInputContainer();
            }
        });

        // Set up the payment input container
        this.stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
        // The card entry panel starts hidden. Only toggleStripeCardInputContainer and the Done
        // handler change its visibility.
        this.stripeCardInputWidgetContainer.setVisibility(View.GONE);

        this.stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        // Every field event relabels the Done control, because a completed card turns it from
        // cancel into save.
        this.stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
            @Override
            public void onFocusChange(String newField) {
                Log.i("INFO", "Stripe Focus Change on Field ["  + newField + "]");

                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onCardComplete() {
                Log.i("INFO", "Stripe Card Number Complete");

                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onExpirationComplete() {
                Log.i("INFO", "Stripe Expiration Date Complete");

                updateStripeCardInputCompleteButton();
            }

            @Override
            public void onCvcComplete() {
                Log.i("INFO", "Stripe CVC Complete");

                updateStripeCardInputCompleteButton();
            }
        });

        // Set up the payment input complete button
        this.stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
        this.stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed DONE for Payment Method");

                // Hides the soft keyboard first. This is skipped when there is no activity or no
                // focused view, since there is no window token to pass then.
                InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(getActivity() != null && getActivity().getCurrentFocus() != null)
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // A card already kept in AppManager is not replaced. A later valid entry still
                // takes effect, because refreshView and REGISTER both prefer the widget's card
                // over the kept one.
                if ((stripeCardInputWidget.getCard() != null) && AppManager.getInstance().creditDebitCard == null) {
                    // Keep the entered card
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }

                // Set even when Done acts as Cancel, so for a taxed plan the next refreshView
                // reopens the ZIP dialog.
                defaultSourceUpdated = true;

                refreshView();
            }
        });
        // Sets the first label. With an empty widget, getCard is null, so the control starts as a
        // grey Cancel.
        this.updateStripeCardInputCompleteButton();

        // Set up the register button
        this.registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
        this.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed REGISTER");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Shows the processing text and disables the button so a second tap cannot start
                // another charge. Every failure path below calls refreshView, which restores the
                // label and the enabled state.
                registerButton.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_PROCESSING"));
                registerButton.setEnabled(false);

                // The widget's card wins over the one kept in AppManager. Only when neither exists
                // does the code fall back to the customer's saved source.
                if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
                    try {
                        // Builds a Stripe client with the app's publishable key and asks it to
                        // turn the card into a single-use token. The token id is what the
                        // subscribe call sends as the source.
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                        stripe.createToken(
                                stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                                new TokenCallback() {
                                    @Override
                                    public void onSuccess(Token token) {
                                        String sTokenId = token.getId();
                                        Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + sTokenId + "]");

                                        // The new plan id, read from the arguments in
                                        // onViewCreated, is sent along with the token.
                                        subscribeCustomerUpdate(sTokenId, sPlanId);
                                    }

                                    @Override
                                    public void onError(Exception error) {
                                        // Embeds the library's message in the alert text, then
                                        // refreshView re-enables the button while a card is still
                                        // present.
                                        displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");

                                        refreshView();
                                    }
                                });
                    } catch (Exception e) {
                        // Catches anything thrown while building the client or starting the token
                        // request, so the button is restored instead of staying in its processing
                        // state.
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");

                        refreshView();
                    }
                } else if (AppManager.getInstance().stripeCustomer != null) {
                    // No card is in hand, so the customer's default_source id is sent as it is. If
                    // that id is empty, the loop leaves sTokenId at the id of the last entry in
                    // the sources list.
                    String sTokenId = AppManager.getInstance().stripeCustomer.optString("default_source");
                    if (sTokenId.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                        JSONArray jsonSourcesArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                        for (int i = 0; i < jsonSourcesArray.length(); i++) {
                            sTokenId = jsonSourcesArray.optJSONObject(i).optString("id");
                        }
                    }

                    // Sends a stored source id rather than a fresh token.
                    subscribeCustomerUpdate(sTokenId, sPlanId);
                }
            }
        });

        // Set localized titles
        TextView topToolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_car_wash_member_club_update_billing_title);
        TextView paymentOverviewTitle = (TextView)view.findViewById(R.id.text_car_wash_member_club_payment_overview);
        TextView cardTitle = (TextView)view.findViewById(R.id.text_car_wash_membership_card_title);
        TextView vehicleTitle = (TextView)view.findViewById(R.id.text_car_wash_membership_vehicle_title);
        TextView planTitle = (TextView)view.findViewById(R.id.text_car_wash_membership_plan_title);
        TextView planTotalTitle = (TextView)view.findViewById(R.id.text_car_wash_membership_plan_total_title);

        // Every title is looked up by key in AppManager's localized strings.
        topToolbarTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING"));
        paymentOverviewTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW"));
        cardTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD"));
        vehicleTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE"));
        planTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN"));
        planTotalTitle.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL"));

        // This is the first render. The customer record may not have arrived yet, so the card
        // label can show the placeholder until the broadcast triggers another refresh.
        this.refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStart...");

        super.onStart();

        // Set a filter so we only receive the STRIPE CUSTOMER RECEIVED action
        IntentFilter intentFilter = new IntentFilter();
        // Only this action passes the filter. The receiver is registered before stripeGetCustomer
        // is called, so a reply broadcast that arrives quickly is not missed.
        intentFilter.addAction("com.gardenix.GardeNix.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        // Create an instance of our custom receiver class
        this.broadcastReceiver = new CarWashMemberClubUpdateBillingStripeFragmentReceiver(this);

        // Register the broadcast receiver
        getActivity().registerReceiver(this.broadcastReceiver, intentFilter);

        ((BaseActivity)getActivity()).stripeGetCustomer();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStop...");

        // Unregisters the receiver made in onStart. The two calls stay paired, so broadcasts sent
        // while the fragment is stopped are not delivered to it.
        super.onStop();

        // Unregister the receiver
        getActivity().unregisterReceiver(this.broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onDetach...");

        super.onDetach();

        // Cleared so the fragment keeps no reference to the host it was detached from.
        this.context = null;
    }

    /**
     * Recomputes the price text, card label, text color, button background and enabled state from
     * the current fields and AppManager. The order matters. The button is first disabled, then
     * enabled by whichever card source is found, then possibly disabled again by the sales tax
     * gate. The chosen drawable is applied only at the very end. This method can also start a tax
     * request or open the ZIP dialog, and both of those call it again.
     */
    private void refreshView() {
        Log.i("", "Refresh View...");

        Bundle bundle = this.getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String,Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        final String sUpdatedPlanApplySalesTax = (String)parametersMap.get("com.gardenix.GardeNix.KEY_UPDATED_PLAN_APPLY_SALES_TAX");
        final String sUpdatedPlanId = (String)parametersMap.get("com.gardenix.GardeNix.KEY_UPDATED_PLAN_ID");
        final String sUpdatedPlanMonthlyPrice = (String)parametersMap.get("com.gardenix.GardeNix.KEY_UPDATED_PLAN_MONTHLY_PRICE");

        // Stays true even when the customer record has no usable source. Only the last branch,
        // with neither a card nor a customer record, clears it and so skips the tax gate.
        boolean isCardSelected = true;
        // Yellow text marks the placeholder state. The branches that find a card switch it to
        // white.
        int buttonTextColor = Color.rgb(255, 255, 0);
        int currentapiVersion = Build.VERSION.SDK_INT;

        String sActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        Drawable actionButtonDrawable;
        // getDrawable(int, Theme) exists only from API 21, so older devices use the one-argument
        // form. The same split repeats wherever a drawable resource is loaded.
        if (currentapiVersion < Build.VERSION_CODES.LOLLIPOP) {
            actionButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            actionButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        String sButtonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String sButtonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // A style color counts only if it is non-null, not the text 'null' (what Android's
        // org.json optString gives for a JSON null), not empty, and contains 'rgb'. The gradient
        // needs both of its ends to be valid.
        boolean bButtonColorTopLeftValid = sButtonEnabledBackgroundColorTopLeft != null && !"null".equals(sButtonEnabledBackgroundColorTopLeft) && !sButtonEnabledBackgroundColorTopLeft.isEmpty() && (sButtonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
        boolean bButtonColorBottomRightValid = sButtonEnabledBackgroundColorBottomRight != null && !"null".equals(sButtonEnabledBackgroundColorBottomRight) && !sButtonEnabledBackgroundColorBottomRight.isEmpty() && (sButtonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);

        // Default the button to being disabled
        registerButton.setEnabled(false);

        // Set the monthly price and total
        String sPerMonth = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_PER_MONTH");
        String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();

        String sMonthlyPriceAndTotal = "";
        // Take amount '2.03', price '29.00', symbol '$' and per-month text 'per month': the result
        // is '$29 per month (+ $2.03 Sales Tax)'. An empty or zero amount drops the tax part.
        // replace strips every '.00', so a price of '29.50' stays as it is.
        if (!this.sSalesTaxAmount.isEmpty() && Double.valueOf(this.sSalesTaxAmount) > 0) {
            sMonthlyPriceAndTotal = sCurrencySymbol + sUpdatedPlanMonthlyPrice.replace(".00", "") + " " + sPerMonth + " (+ " + sCurrencySymbol + this.sSalesTaxAmount + " Sales Tax)";
        } else {
            sMonthlyPriceAndTotal = sCurrencySymbol + sUpdatedPlanMonthlyPrice.replace(".00", "") + " " + sPerMonth;
        }
        this.planMonthlyPrice.setText(sMonthlyPriceAndTotal);

        String sCard = "";
        // With a card in hand, the label is the brand plus the last four digits; brand 'X' and
        // last4 '4242' give 'X (**** 4242)'. The button becomes enabled with the themed
        // background.
        if (this.stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            sCard = this.stripeCardInputWidget.getCard() != null ? (this.stripeCardInputWidget.getCard().getBrand() + " (**** " + this.stripeCardInputWidget.getCard().getLast4() + ")") : (AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")");

            if (currentapiVersion < Build.VERSION_CODES.LOLLIPOP) {
                actionButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                actionButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Background precedence: first a gradient from the two configured colors, then a solid
            // action button color, then the enabled drawable resource. Corners are 8 dp converted
            // to pixels.
            if (bButtonColorTopLeftValid && bButtonColorBottomRightValid) {
                GradientDrawable gradientDrawable;
                int [] colors = new int [2];
                colors[0] = AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorTopLeft);
                colors[1] = AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorBottomRight);

                // TOP_BOTTOM puts the 'top left' color at the top and the 'bottom right' color at
                // the bottom.
                gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                actionButtonDrawable = gradientDrawable;
            } else if (!sActionButtonColor.isEmpty() && (sActionButtonColor.indexOf("rgb") >= 0)) {
                int iColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(iColor);

                actionButtonDrawable = gradientDrawable;
            }

            buttonTextColor = Color.rgb(255, 255, 255);

            registerButton.setEnabled(true);
        } else if (AppManager.getInstance().stripeCustomer != null) {
            String sDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

            if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                String sCardBrand = null;
                String sCardNumberLastFour = null;
                JSONArray jsonSourcesArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                // Brand and last4 are overwritten on each pass. The loop stops at the entry whose
                // id equals default_source, so the label shows that entry; with no match, it shows
                // the last entry.
                for (int i = 0; i < jsonSourcesArray.length(); i++) {
                    JSONObject jsonSourceObject = jsonSourcesArray.optJSONObject(i);
                    sCardBrand = jsonSourceObject.optString("brand");
                    sCardNumberLastFour = jsonSourceObject.optString("last4");

                    if (jsonSourceObject.optString("id") != null && jsonSourceObject.optString("id").equals(sDefaultSource)) {
                        break;
                    }
                }

                // optString returns an empty string for a missing key. So both values are null
                // only when the data array is empty, which gives the placeholder.
                if (sCardBrand != null && sCardNumberLastFour != null) {
                    sCard = sCardBrand + " (**** " + sCardNumberLastFour + ")";
                    buttonTextColor = Color.rgb(255, 255, 255);

                    if (currentapiVersion < Build.VERSION_CODES.LOLLIPOP) {
                        actionButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                    } else {
                        actionButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                    }

                    // Same background precedence as in the card-in-hand branch above.
                    if (bButtonColorTopLeftValid && bButtonColorBottomRightValid) {
                        GradientDrawable gradientDrawable;
                        int [] colors = new int [2];
                        colors[0] = AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorTopLeft);
                        colors[1] = AppManager.getInstance().getColorWithRGB(sButtonEnabledBackgroundColorBottomRight);

                        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                        actionButtonDrawable = gradientDrawable;
                    } else if (!sActionButtonColor.isEmpty() && (sActionButtonColor.indexOf("rgb") >= 0)) {
                        int iColor = AppManager.getInstance().getColorWithRGB(sActionButtonColor);

                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        gradientDrawable.setColor(iColor);

                        actionButtonDrawable = gradientDrawable;
                    }

                    registerButton.setEnabled(true);
                } else {
                    // The record lists no sources, so the placeholder shows and the button stays
                    // disabled from the top of this method. isCardSelected is still true, though,
                    // so the tax gate below can still run.
                    sCard = "Please select a card";
                }
            } else {
                sCard = "Please select a card";
            }
        } else {
            sCard = "Please select a card";
            isCardSelected = false;
        }

        this.cardName.setText(sCard);
        this.cardName.setTextColor(buttonTextColor);

        // Sales tax gate. It applies only to plans whose flag is exactly 'Y', and only when a card
        // or customer record exists. With no saved ZIP, or right after the card editor's Done, the
        // button is disabled and the ZIP dialog opens. Otherwise, until a tax response has
        // succeeded, the button is disabled and a tax request is sent with the saved ZIP.
        if (sUpdatedPlanApplySalesTax.equals("Y") && isCardSelected) {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String sBillingZipCode = sharedPreferences.getString("com.gardenix.GardeNix.KEY_BILLING_ZIP_CODE", "");
            if (sBillingZipCode.isEmpty() || this.defaultSourceUpdated) {
                registerButton.setEnabled(false);
                // Cleared here so the dialog opens once per Done, not on every later refresh.
                this.defaultSourceUpdated = false;
                if (currentapiVersion < Build.VERSION_CODES.LOLLIPOP) {
                    actionButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                } else {
                    actionButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }

                // The order amount is passed empty; the plan id says which plan to tax.
                displayZipCodeEntryDialog(sUpdatedPlanId, "");
            } else {
                // Suppose the saved ZIP is '12345' and the customer has a card. The first refresh
                // disables the button and requests tax. The response sets the flag and refreshes
                // again, this branch is skipped, and the button stays enabled from the card
                // branch.
                if (this.salesTaxCalculationComplete == false) {
                    registerButton.setEnabled(false);
                    if (currentapiVersion < Build.VERSION_CODES.LOLLIPOP) {
                        actionButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                    } else {
                        actionButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                    }

                    // The plan isn't ready to be subscribed to yet if the sales tax hasn't been calculated
                    this.processBillingZipCode(sBillingZipCode, sUpdatedPlanId, "");
                }
            }
        }

        // Restores the register label, replacing any processing text, and applies the background
        // chosen above. The enabled state is already settled by this point.
        this.registerButton.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER"));
        this.registerButton.setBackground(actionButtonDrawable);
    }

    /**
     * Flips the card panel between GONE and VISIBLE, then re-renders. Any state other than GONE
     * becomes GONE.
     */
    private void toggleStripeCardInputContainer() {
        int newVisibility = this.stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        this.stripeCardInputWidgetContainer.setVisibility(newVisibility);

        refreshView();
    }

    private void updateStripeCardInputCompleteButton() {
        // A non-null card means a complete, valid entry, which gives 'Save Card' in dark red.
        // Otherwise the control reads 'Cancel' in grey. The same Done handler runs in both cases.
        String sLabelText = this.stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel";
        int iTextColor = this.stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);

        this.stripeCardInputCompleteButton.setText(sLabelText);
        this.stripeCardInputCompleteButton.setTextColor(iTextColor);
    }

    /**
     * Shows a modal payment error with a single OK button that only dismisses it. Each caller
     * calls refreshView itself afterwards.
     */
    private void displayChargeProcessingError(String sMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + sMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Builds a custom ZIP dialog. It stays open until a valid entry is given; a valid entry starts
     * the tax request and closes it. The order amount is forwarded unchanged.
     */
    private void displayZipCodeEntryDialog(String sStripeSubscriptionPlanId, String sOrderAmount) {
        Log.i("INFO", "Display ZIP Code Entry Dialog");

        this.getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View dialogView = layoutInflater.inflate(R.layout.dialog_billing_zip_code, null);
        alertDialog.setView(dialogView);

        Button button = (Button) dialogView.findViewById(R.id.button_zip_code_done);
        button.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_DONE"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) dialogView.findViewById(R.id.input_zip_code);
                String sZipCode = editText.getText().toString().trim();

                Log.i("INFO", "Pressed Done... ZIP Code [" + sZipCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Accepts a trimmed value of exactly five characters. Anything else shows an alert
                // on top and keeps this dialog open.
                if (!sZipCode.isEmpty() && (sZipCode.length() == 5)) {
                    processBillingZipCode(sZipCode, sStripeSubscriptionPlanId, sOrderAmount);
                    alertDialog.dismiss();
                } else {
                    displayZipCodeAlert();
                }
            }
        });

        alertDialog.show();
    }

    private void displayZipCodeAlert() {
        Log.i("INFO", "Display ZIP Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Runs only after the subscribe response reports success. It sets the success label, records
     * the order and the vehicle's new plan, tags the user, and waits for OK before moving on.
     */
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        this.registerButton.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_PAYMENT_SUCCESSFUL"));

        // Create a random ID for the order
        String sOrderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "");
        // Take UUID '123e4567-e89b-12d3-a456-426614174000'. Removing the first hyphen gives
        // '123e4567e89b12d3-...', cutting it gives '123e4567e8', and uppercasing gives
        // '123E4567E8'. The first 10 characters never reach the second hyphen, so the id is 10 hex
        // characters.
        sOrderReferenceId = sOrderReferenceId.substring(0, 10);
        sOrderReferenceId = sOrderReferenceId.toUpperCase();

        Bundle bundle = this.getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String,Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        final String sPlanId = (String)parametersMap.get("com.gardenix.GardeNix.KEY_UPDATED_PLAN_ID");
        final String sPlanName = (String)parametersMap.get("com.gardenix.GardeNix.KEY_UPDATED_PLAN_NAME");

        // Both requests are queued without waiting for them. Their responses are only logged, so a
        // failure in either does not change what the user sees.
        this.saveSubscriptionOrderDetailsUpdate(sOrderReferenceId, sPlanId);

        this.updateVehiclePlan();

        // Set the One Signal tag
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activeSubscription", "Y");
            OneSignal.sendTags(jsonObject);
        } catch(org.json.JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Records locally that the tag was set. commit writes synchronously, before the dialog is
        // shown.
        editor.putString("com.gardenix.GardeNix.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        editor.commit();

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Update Complete!");
        // The message shows the plan name and the generated order id. Pressing OK is the only path
        // on to the summary screen.
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sPlanName + ". Your order ID is " + sOrderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        displayNextView();
                    }
                });
        alertDialog.show();
    }

    /**
     * General alert with a caller-supplied title. Unlike the payment error path, it does not
     * refresh the view.
     */
    private void displayError(String sTitle, String sMessage) {
        Log.i("INFO", "Display Error... Title [" + sTitle + "], Message [" + sMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle(sTitle);
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Opens the summary screen with a null parameter map. It is reached from the success dialog's
     * OK button.
     */
    public void displayNextView() {
        Log.i("INFO", "Display Next View...");

        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Sends the token or source id, plan, location, email and the vehicle plan id as a JSON POST.
     * On an error flag or any failure, it shows an alert and calls refreshView to restore the
     * button. On success, it stores the subscription id and runs processSuccessfulPayment.
     */
    private void subscribeCustomerUpdate(String sTokenId, String sPlanId) {
        Log.i("INFO", "Subscribe Customer Update... Token ID [" + sTokenId + "], Subscription Plan ID [" + sPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");

        Bundle bundle = this.getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String,Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        // Read from the arguments and sent as vehicleplanid, separate from the new plan id sent as
        // planid.
        String sVehiclePlanId = (String)parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_PLAN_ID");

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sEmailAddress);
        params.put("source", sTokenId);
        params.put("planid", sPlanId);
        params.put("locationid", sLocationId);
        params.put("vehicleplanid", sVehiclePlanId);

        String url = "https://www.webservice.example/ws/mobile/stripesubscribecustomerupdate.php";

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {
                    // getBoolean and getString throw when a key is missing or cannot be converted.
                    // That lands in the catch below and is treated as a failure.
                    boolean bError = response.getBoolean("error");
                    if (bError) {
                        String sErrorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(sErrorMessage);

                        refreshView();
                    } else {
                        String sStripeSubscriptionId = response.getString("stripeSubscriptionId");

                        // Must be stored before processSuccessfulPayment, because that method
                        // reads this field when it sends the order details.
                        stripeSubscriptionId = sStripeSubscriptionId;

                        processSuccessfulPayment();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError vError) {
                // No network response when the request never reached the server
                int iStatusCode = vError.networkResponse != null ? vError.networkResponse.statusCode : 0;
                // The body bytes are decoded with the platform default charset, only for the log
                // line.
                String sRawData = vError.networkResponse != null && vError.networkResponse.data != null ? new String(vError.networkResponse.data) : "";

                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + vError.getMessage() + "], Network Response Status Code [" + iStatusCode + "], Raw Data [" + sRawData + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                refreshView();
            }
        };

        // A non-null JSON body makes this constructor send a POST with that body. getHeaders adds
        // the access token header to the request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        // A retry count of -1 means Volley makes no retry, so this subscribe request is sent only
        // once per tap. Caching is also off.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the shared AppManager queue. Volley runs the listeners later on the main
        // thread.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Posts the order record: order id, plan, location, the discount value from the arguments, the
     * tax rate, amount and billing ZIP from earlier steps, and the subscription id. Both listeners
     * only log.
     */
    private void saveSubscriptionOrderDetailsUpdate(String sOrderReferenceId, String sPlanId) {
        Log.i("INFO", "Save Subscription Order Details Update... Order Reference ID [" + sOrderReferenceId + "], Subscription Plan ID [" + sPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String sEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
        String sBillingZipCode = sharedPreferences.getString("com.gardenix.GardeNix.KEY_BILLING_ZIP_CODE", "");


        Map<String, String> params = new HashMap<String, String>();

        Bundle bundle = this.getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String,Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sDiscountedPlans = (String)parametersMap.get("com.gardenix.GardeNix.KEY_DISCOUNTED_PLANS");

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", sEmailAddress);
        params.put("orderid", sOrderReferenceId);
        params.put("planid", sPlanId);
        params.put("locationid", sLocationId);
        // Passed through unchanged from the arguments.
        params.put("discount", sDiscountedPlans);
        // These are empty strings when no tax response succeeded, for example for a plan without
        // sales tax.
        params.put("salestaxrate", this.sSalesTaxRate);
        params.put("salestaxamount", this.sSalesTaxAmount);
        params.put("billingzipcode", sBillingZipCode);
        params.put("stripesubscriptionid", this.stripeSubscriptionId);

        String url = "https://www.webservice.example/ws/mobile/savesubscriptiondetailsupdate.php";

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // No need for a response
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError vError) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + vError.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queue the request for the web service.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Posts the vehicle id, vehicle plan id, new plan id and plan name, with email and location
     * from preferences. As with the order save, the result is only logged.
     */
    private void updateVehiclePlan() {
        Log.i("INFO", "Update Vehicle Plan");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");

        Map<String, String> params = new HashMap<String, String>();

        Bundle bundle = this.getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String,Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sVehiclePlanId = (String)parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_PLAN_ID");
        final String sUpdatedPlanId = (String)parametersMap.get("com.gardenix.GardeNix.KEY_UPDATED_PLAN_ID");
        final String sUpdatedPlanName = (String)parametersMap.get("com.gardenix.GardeNix.KEY_UPDATED_PLAN_NAME");
        final String sVehicleId = (String)parametersMap.get("com.gardenix.GardeNix.KEY_VEHICLE_ID");

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sEmailAddress);
        params.put("vehicleid", sVehicleId);
        params.put("planid", sUpdatedPlanId);
        params.put("planname", sUpdatedPlanName);
        params.put("vehicleplanid", sVehiclePlanId);

        String url = "https://www.webservice.example/ws/mobile/updatevehicleplan.php";

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // No need for a response
                Log.i("INFO", "Web Service Response (Update Vehicle Plan) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError vError) {
                Log.i("INFO", "Error in Web Service Response (Update Vehicle Plan)... Error Message [" + vError.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queue the request for the web service.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Asks the web service for sales tax on the plan at the given ZIP. On success, it saves the
     * ZIP, stores the rate and amount, marks the calculation complete and refreshes, which adds
     * tax to the price line and lifts the gate. On failure, it only shows an alert; the flag stays
     * false, so the next refreshView sends the request again.
     */
    private void processBillingZipCode(String sBillingZipCode, String sStripeSubscriptionPlanId, String sOrderAmount) {
        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sBillingZipCode + "], Plan ID [" + sStripeSubscriptionPlanId + "], Order Amount [" + sOrderAmount + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String sLocationId = sharedPreferences.getString("com.gardenix.GardeNix.KEY_LOCATION_ID", "");
        final String sEmailAddress = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sEmailAddress);
        params.put("zipcode", sBillingZipCode);
        params.put("planid", sStripeSubscriptionPlanId);
        params.put("amount", sOrderAmount);

        String url = "https://www.webservice.example/ws/mobile/processbillingzipcode.php";

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");

                try {
                    boolean bError = response.getBoolean("error");
                    if (bError) {
                        String sErrorMessage = response.getString("errorMessage");

                        displayError("Error", sErrorMessage);

                    } else {
                        String sSalesTaxAmount = response.getString("salesTaxAmount");
                        String sSalesTaxPlanId = response.getString("stripeSubscriptionPlanIdSalesTax");
                        String sSalesTaxRate = response.getString("salesTaxRate");

                        // The ZIP is saved only after the server accepts it. A rejected dialog
                        // entry is not stored, so with no saved ZIP the dialog opens again on the
                        // next refresh.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.gardenix.GardeNix.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        editor.commit();

                        // The local variables below share the fields' names and hide them, which
                        // is why the assignments that follow qualify the fields with the outer
                        // class.
                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + sSalesTaxAmount + "], Sales Tax Rate [" + sSalesTaxRate + "], Sales Tax Plan ID [" + sSalesTaxPlanId + "]");

                        // Store the sales tax values for the price display and the order details
                        CarWashMemberClubUpdateBillingStripeFragment.this.sSalesTaxRate = sSalesTaxRate;
                        CarWashMemberClubUpdateBillingStripeFragment.this.sSalesTaxAmount = sSalesTaxAmount;

                        // Set before refreshView, so that call skips the tax request instead of
                        // starting another one.
                        salesTaxCalculationComplete = true;
                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError vError) {
                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + vError.getMessage() + "]");

                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queue the request for the web service.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Inner receiver holding an explicit reference to the fragment. It is registered in onStart
     * and removed in onStop.
     */
    public class CarWashMemberClubUpdateBillingStripeFragmentReceiver extends BroadcastReceiver {
        private CarWashMemberClubUpdateBillingStripeFragment fragment = null;

        public CarWashMemberClubUpdateBillingStripeFragmentReceiver(CarWashMemberClubUpdateBillingStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubUpdateBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The filter already admits only this action, so this check is a second guard. The
            // refresh reads AppManager's customer record again to rebuild the card label and the
            // button.
            if (intent.getAction().equals("com.gardenix.GardeNix.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                this.fragment.refreshView();
            }
        }
    }
}
