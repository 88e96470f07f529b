/*
 * Shows the signed-in user's referral code screen, or sends a signed-out user to the account
 * overview instead. onViewCreated reads the sign-in flag from shared preferences. If the user is
 * signed in, it fills the toolbar, bonus image, incentive text and code label from AppManager's
 * appContent JSON, then wires the copy, history and invite buttons. refreshView builds the
 * per-channel invite messages that the click handlers read. If the code still equals the "....."
 * placeholder, refreshView asks BaseActivity for fresh app content, and the receiver registered
 * between onStart and onStop calls refreshView again when content tagged with the referral-code
 * source arrives.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.gardenix.GardeNix.utilities.Constants;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on its host being a TabsActivity (for navigation) and a BaseActivity (for content
 * refreshes), since it casts getActivity() to both.
 */
public class ReferralCodeFragment extends Fragment
{
    /**
     * Created anew in each onStart and unregistered in onStop, so it only listens while the
     * fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Set by either onAttach overload and cleared in onDetach; used for Picasso, toasts and the
     * AppManager toolbar configuration calls.
     */
    Context context = null;

    FrameLayout frameLayout;

    /**
     * Must be read before refreshView runs, because every invite message and the clipboard label
     * embed it.
     */
    String sAppName;
    /**
     * Assigned only in the signed-in branch of onViewCreated; refreshView writes the current code
     * into it.
     */
    TextView referralCode;

    /**
     * The five invite texts are rebuilt on each refreshView call, so a click handler always sends
     * the text from the most recent refresh.
     */
    String emailInviteMessage;
    String smsInviteMessage;
    String facebookInviteMessage;
    String twitterInviteMessage;
    String whatsAppInviteMessage;

    /**
     * A public no-argument constructor lets the framework re-create the fragment from saved state,
     * so arguments must arrive through getArguments() and not through the constructor.
     */
    public ReferralCodeFragment()
    {
    }

    /**
     * Both onAttach overloads pass through onAttachToContext, so the context field is set
     * whichever overload the platform version calls.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO","Inside ReferralCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO","Inside ReferralCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.i("INFO","Inside ReferralCodeFragment onStart...");

        IntentFilter intentFilter;

        intentFilter = new IntentFilter();
        // Only app-content broadcasts are accepted; the receiver narrows them further by their
        // source extra.
        intentFilter.addAction("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new ReferralCodeFragment.ReferralCodeFragmentReceiver(this);

        // Registration in onStart is paired with unregistration in onStop, so the two calls stay
        // balanced across repeated start/stop cycles.
        getActivity().registerReceiver(broadcastReceiver,intentFilter);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.i("INFO","Inside ReferralCodeFragment onStop...");
        // Unregisters the receiver registered in onStart; a refresh that completes while the
        // fragment is stopped is not delivered here.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside ReferralCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO","Inside ReferralCodeFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_referral_code,container,false);
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState)
    {
        SharedPreferences sharedPreferences;

        Log.i("INFO","Inside ReferralCodeFragment onViewCreated...");

        try
        {
            boolean userLoggedIn;

            sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing flag counts as signed out, so a fresh install takes the redirect branch.
            userLoggedIn = sharedPreferences.getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN",false);

            if (userLoggedIn == false)
            {
                // These arguments are read without a null check, so the caller must always supply
                // a Bundle when creating this fragment.
                String userPressedFragmentId = getArguments().getString("FRAGMENT_ID");
                String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
                Map<String,String> mapFragmentParameters = new HashMap<String,String>();

                // Save the Fragment ID and Menu Item Title in the Map / Map Fragment Parameters
                // Since we are NOT Logged In...
                mapFragmentParameters.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_FRAGMENT_ID",userPressedFragmentId);
                mapFragmentParameters.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_MENU_ITEM_TITLE",menuItemTitle);
                // The map holds only strings, so the boolean is encoded as "Y" or "N"; for
                // example, true is stored as "Y".
                mapFragmentParameters.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == true) ? "Y" : "N");

                // Overview Page Fields
                mapFragmentParameters.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_YOUR_BONUS_AWAITS"));
                mapFragmentParameters.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE"));

                // Sign Up Page Fields
                mapFragmentParameters.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE",AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_MEMBER_SIGN_UP"));
                mapFragmentParameters.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE"));

                // Sign In Page Fields
                mapFragmentParameters.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_IN_DESCRIPTION",AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));

                // Display the User Account Overview Fragment because the User is not yet logged in...
                ((TabsActivity) getActivity()).displayFragment("AccountOverview","Welcome",includeBackButton,mapFragmentParameters);
            }
            else
            {
                String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                TextView titleTextView;
                ImageView backButtonImageView;
                RelativeLayout toolbarBackgroundRelativeLayout;

                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_referral_code_container);
                // Paints the whole container white before the toolbar styling is applied.
                frameLayout.setBackgroundColor(Constants.COLOR_WHITE);

                // Set the Menu Item Title Text
                titleTextView = (TextView) view.findViewById(R.id.top_toolbar_referral_code_title);
                titleTextView.setText(menuItemTitle);

                backButtonImageView = (ImageView) view.findViewById(R.id.img_referral_code_back_button);
                // Back always returns to the More tab's first screen, without a back button and
                // without parameters, whatever screen opened this one.
                backButtonImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO","Pressed BACK");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        ((TabsActivity) getActivity()).displayFragment("More","More",false,null); // Display the More Tab's Initial Screen...
                    }
                });

                // Show or hide the Back Button Image, depending on the Argument that was passed in
                backButtonImageView.setVisibility

                (
                    (getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true)
                    ? View.VISIBLE
                    : View.GONE
                );

                // Set the Source of the Image
                AppManager.getInstance().configureBackButtonImage(context,backButtonImageView);

                // Configure the Navigation Bar Appearance
                toolbarBackgroundRelativeLayout = (RelativeLayout) view.findViewById(R.id.top_toolbar_referral_code);
                // Runs after the title and back button are set, so the shared styling applies to
                // views that already hold their content.
                AppManager.getInstance().configureNavigationBarAppearance(context,toolbarBackgroundRelativeLayout,titleTextView,backButtonImageView);


                // Get the Referral Bonus Image and Display it (using Picasso, a network image loading library)
                {
                    ImageView referralBonusImageView = (ImageView) view.findViewById(R.id.img_referral_code_gift_box);
                    // Uses optJSONObject and optString here, so a missing URL gives an empty
                    // string; a missing "styles" object, however, makes the optString call fail.
                    String referralBonusImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralBonusImageUrl");

                    // The image is loaded only if the URL is non-empty and contains "http"
                    // somewhere; otherwise the gift-box image from the layout stays. Picasso shows
                    // the loading drawable until the download finishes.
                    if ((referralBonusImageUrl.isEmpty() == false) && (referralBonusImageUrl.indexOf("http") >= 0))
                    {
                        Picasso.with(context)
                                .load(referralBonusImageUrl)
                                .placeholder(R.drawable.referral_bonus_loading)
                                .into(referralBonusImageView);
                    }

                }

                // Show the Referral Incentive Description Text
                {
                    // getJSONObject and getString throw JSONException when a key is absent, which
                    // jumps to the catch below and skips all the setup that follows, including
                    // refreshView.
                    JSONObject referralCodeJSONObject = AppManager.getInstance().appContent.getJSONObject("referralcode");
                    String referralIncentiveDescription = referralCodeJSONObject.getString("referralIncentiveDescription");
                    TextView referralIncentiveDescriptionTextView = (TextView) view.findViewById(R.id.text_referral_incentive_description);

                    referralIncentiveDescriptionTextView.setText(referralIncentiveDescription);
                }

                // View the Referral History
                {
                    TextView referralHistoryTextView = (TextView) view.findViewById(R.id.text_referral_history);

                    referralHistoryTextView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Log.i("INFO","Pressed VIEW REFERRAL HISTORY");
                            view.playSoundEffect(SoundEffectConstants.CLICK);
                            ((TabsActivity) getActivity()).displayFragment("ReferralHistory","Completed Referrals",false,null); // Display the Referral History Screen
                        }
                    });
                }

                // Get the the App Name...
                {
                    JSONObject appJSONObject = AppManager.getInstance().appContent.getJSONObject("app");
                    sAppName = appJSONObject.getString("appName");
                }

                referralCode = (TextView) view.findViewById(R.id.text_referral_code);
                // On tap the code is read fresh from appContent rather than from the label, so a
                // code that arrived after a refresh is the one copied.
                referralCode.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO","Touched Referral Code...");

                        String sReferralCode;

                        JSONObject referralCodeJSONObject = AppManager.getInstance().appContent.optJSONObject("referralcode");

                        sReferralCode = referralCodeJSONObject.optString("referralCode");

                        // While the code is still the "....." placeholder, the tap does nothing:
                        // nothing is copied and no toast appears.
                        if (sReferralCode.equals(".....") == false)
                        {
                            ClipboardManager clipboardManager = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                            // The clip label is the app name followed by " Referral Code"; the
                            // clip text is the bare code.
                            ClipData clipData = ClipData.newPlainText(sAppName + " Referral Code", sReferralCode);
                            Toast toast;

                            clipboardManager.setPrimaryClip(clipData);

                            toast = Toast.makeText(context,"Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });


                // Send an EMAIL Invitation
                {
                    ImageButton emailImageButton = (ImageButton) view.findViewById(R.id.button_referral_email_invite);

                    emailImageButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Log.i("INFO","Pressed EMAIL INVITE");
                            view.playSoundEffect(SoundEffectConstants.CLICK);

                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/email");
                            // The subject is the localized prefix followed by the app name and
                            // "!".
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT") + sAppName + "!");
                            // Html.fromHtml turns the <strong> and <br /> tags in the email
                            // message into bold text and line breaks.
                            emailIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(emailInviteMessage));
                            // The chooser lets the user pick any app that handles ACTION_SEND with
                            // this type.
                            startActivity(Intent.createChooser(emailIntent, "Send Email"));
                        }
                    });
                }

                // Send a FACEBOOK Invitation
                {
                    ImageButton facebookImageButton = (ImageButton) view.findViewById(R.id.button_referral_facebook_invite);

                    facebookImageButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Log.i("INFO","Pressed FACEBOOK INVITE");

                            view.playSoundEffect(SoundEffectConstants.CLICK);

                            // The stored location id defaults to an empty string when none has
                            // been saved.
                            String locationId = AppManager.getInstance()
                                                            .getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE)
                                                            .getString("com.gardenix.GardeNix.KEY_LOCATION_ID","");
                            JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
                            String sFacebookURL = "https://www.facebook.com";
                            String sLocationFacebookURL = null;

                            // A linear scan of the locations array that stops at the first entry
                            // whose locationId matches the stored id; later duplicates are
                            // ignored.
                            for (int i=0; i < locations.length(); i++)
                            {
                                JSONObject location = locations.optJSONObject(i);

                                if (locationId.equals(location.optString("locationId")))
                                {
                                    sLocationFacebookURL = location.optString("locationWebAddress");
                                    break;
                                }
                            }


                            // If no location matches, the plain Facebook home page is opened
                            // instead of the sharer link.
                            if (sLocationFacebookURL != null) // If Found...
                            {
                                try
                                {
                                    // The location's web address is form-encoded and passed as the
                                    // sharer's u parameter. The facebookInviteMessage text is not
                                    // part of this URL.
                                    sFacebookURL = "https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(sLocationFacebookURL,"UTF-8");
                                }
                                catch (Exception e)
                                {
                                    // If encoding fails, sFacebookURL keeps its home-page value,
                                    // so a browser still opens.
                                    Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");
                                }
                            }

                            Log.i("INFO","Facebook URL for Sharing [" + sFacebookURL + "]");
                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);    // A web page URL was specified. Open it in a Web Browser
                            openUrlIntent.setData(Uri.parse(sFacebookURL));
                            startActivity(openUrlIntent);


                        }
                    });
                }

                // Send a TWITTER Invitation
                {
                    ImageButton twitterImageButton = (ImageButton) view.findViewById(R.id.button_referral_twitter_invite);

                    twitterImageButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Log.i("INFO","Pressed TWITTER INVITE");

                            view.playSoundEffect(SoundEffectConstants.CLICK);

                            // This fallback home page is used only if encoding the message throws.
                            String sTwitterURL = "https://www.twitter.com";

                            try
                            {
                                // URLEncoder form-encodes the message, so for example a space
                                // becomes "+" and an apostrophe becomes "%27" inside the tweet
                                // text parameter.
                                sTwitterURL = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(twitterInviteMessage,"UTF-8");
                            }
                            catch (Exception e)
                            {
                                Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");
                            }

                            Log.i("INFO","Twitter URL for Sharing [" + sTwitterURL + "]");
                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);    // A web page URL was specified. Open it in a Web Browser
                            openUrlIntent.setData(Uri.parse(sTwitterURL));
                            startActivity(openUrlIntent);
                        }
                    });
                }

                // Send a WHATSAPP Invitation
                {
                    ImageButton whatsAppImageButton = (ImageButton) view.findViewById(R.id.button_referral_whatsapp_invite);

                    whatsAppImageButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Log.i("INFO","Pressed WHATSAPP INVITE");

                            view.playSoundEffect(SoundEffectConstants.CLICK);

                            // The WhatsApp home page is kept only if encoding the message below
                            // throws.
                            String sWhatsAppURL = "https://www.whatsapp.com/";

                            try
                            {
                                // The encoded message goes into the text parameter of the wa.me
                                // link, which leaves the recipient for the user to choose.
                                sWhatsAppURL = "https://wa.me/?text=" + URLEncoder.encode(whatsAppInviteMessage,"UTF-8");
                            }
                            catch (Exception e)
                            {
                                Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");
                            }

                            Log.i("INFO","WhatsApp URL for Sharing [" + sWhatsAppURL + "]");
                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);    // A web page URL was specified. Open it in a Web Browser
                            openUrlIntent.setData(Uri.parse(sWhatsAppURL));
                            startActivity(openUrlIntent);
                        }
                    });
                }

                // SET the COPY and PASTE Share Code Title...
                {
                    TextView codeTitleTextView = (TextView) view.findViewById(R.id.text_referral_code_title);
                    // This looks up the same history view used earlier; only its text is set here,
                    // while its click listener was attached above.
                    TextView referralHistoryTextView = (TextView) view.findViewById(R.id.text_referral_history);
                    TextView shareRewardTextView = (TextView) view.findViewById(R.id.text_referral_share_title);
                    String referralCodeTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralCodeTitle");

                    // A non-empty referralCodeTitle from "styles" takes priority; an empty or
                    // missing one falls back to the localized default.
                    codeTitleTextView.setText((referralCodeTitle.isEmpty() == false) ? referralCodeTitle : AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_REFERRAL_CODE_FRAGMENT_TITLE"));
                    referralHistoryTextView.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY"));
                    shareRewardTextView.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE"));
                }

                // Must run last, after sAppName and referralCode are assigned, because refreshView
                // reads both.
                refreshView();
            }
        }
        catch (JSONException e)
        {
            // Only JSON errors are caught here; the fragment then shows the layout with whatever
            // setup finished before the failing lookup.
            Log.e("ERROR","Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO","Inside ReferralCodeFragment onDetach...");
        super.onDetach();
        // Clearing context after super.onDetach means later uses of it in click handlers or
        // refreshes see null.
        context = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
    {
        // The base class is called first; only request code 40000 with a first result of
        // PERMISSION_GRANTED leads on to sending the SMS.
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        Log.i("INFO","Got Request Permission Result");

        // Request code for the SEND SMS permission
        if (requestCode == 40000)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.i("INFO","Permission for SEND SMS Granted");
                // The SMS body comes from smsInviteMessage as last built by refreshView.
                sendSmsButtonPressed();
            }
            else
            {
                Log.i("INFO","Permission for SEND SMS Denied");
            }
        }
    }

    /************************************ OTHER METHODS ********************************************/

    private void refreshView()
    {
        // Called at the end of onViewCreated and again by the receiver for each referral-code
        // refresh, so it may run several times per view.
        Log.i("INFO","Refresh View");

        // The label is updated first, so the placeholder is shown while a refresh is pending.
        String referralCodeValue = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");

        referralCode.setText(referralCodeValue);

        // Asking for content with this source tag leads to a broadcast that the receiver matches,
        // which calls this method again; if the code is still the placeholder, another request
        // follows.
        if (referralCodeValue.equals(".....")) // if we don't have the referral code yet...
        {
            ((BaseActivity) getActivity()).getAppContent("com.gardenix.GardeNix.SOURCE_REFERRAL_CODE_REFRESH");  // request a fresh copy of the app's content
        }

        // Load the Referral Invite Message Bodies starting with Email...
        {
            // The opt getters return empty strings for missing keys, so a missing bonus leaves the
            // messages reading "FREE $" with nothing after the symbol when the symbol is "$".
            String bonusAmount = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralBonusUSD");
            String appStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("appStoreUrl"); // iOS
            String googlePlayStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");   // Android
            // An empty first name switches the email opening from "<name> just gave you" to "Just
            // gave you".
            String firstName = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE).getString("com.gardenix.GardeNix.KEY_USER_FIRST_NAME","");
            String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

            String currencySymbol = AppManager.getInstance().getCurrencySymbol();

            // For example, with symbol "$" and bonus "5" this produces "... a FREE $5 credit on "
            // followed by the app name; the code is wrapped in <strong> tags for the HTML email.
            emailInviteMessage = (firstName.isEmpty() ? "Just" : firstName + " just") + " gave you a FREE " + currencySymbol + bonusAmount + " credit on " + sAppName + "! To claim your free gift, just download the app (see links below) and be sure to enter the referral code <strong>'" + referralCodeValue + "'</strong> on the payment screen inside the app.<br /><br />iOS Download: " + appStoreUrl + "<br />Android Download: " + googlePlayStoreUrl;
            // The SMS and Facebook texts are built the same way; they differ only in the variable
            // they are stored in.
            smsInviteMessage = "Here is a FREE " + currencySymbol + bonusAmount + " credit on " + sAppName + "! Just enter my referral code '" + referralCodeValue + "' on the payment screen inside the app to claim your award. The iOS download link is: " + appStoreUrl + " and the Android download link is: " + googlePlayStoreUrl;
            facebookInviteMessage = "Here is a FREE " + currencySymbol + bonusAmount + " credit on " + sAppName + "! Just enter my referral code '" + referralCodeValue + "' on the payment screen inside the app to claim your award. The iOS download link is: " + appStoreUrl + " and the Android download link is: " + googlePlayStoreUrl;
            // The Twitter and WhatsApp texts use a shorter form with the store links placed
            // inline.
            twitterInviteMessage = "Here is a FREE " + currencySymbol + bonusAmount + " credit on " + sAppName + "! Just enter '" + referralCodeValue + "' as your referral code in iOS " + appStoreUrl + " or Android " + googlePlayStoreUrl;
            whatsAppInviteMessage = "Here is a FREE " + currencySymbol + bonusAmount + " credit on " + sAppName + "! Just enter '" + referralCodeValue + "' as your referral code in iOS " + appStoreUrl + " or Android " + googlePlayStoreUrl;

            // Localize (and Format) for Italian
            if ("it".equals(languageCode))
            {
                // For Italian only the email and WhatsApp texts are replaced, and they use a
                // literal € instead of currencySymbol; the SMS, Facebook and Twitter texts stay in
                // English.
                emailInviteMessage = (firstName.isEmpty() ? "Ti ha appena" : firstName + " ti ha appena") + " donato €" + bonusAmount + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito gratuito, scarica l'APP (tramite i link sottostanti) e assicurati di inserire il codice passaparola <strong>'" + referralCodeValue + "'</strong> in fase di pagamento all'interno dell'APP.<br /><br />iOS APP: " + appStoreUrl + "<br />Android APP: " + googlePlayStoreUrl;
                whatsAppInviteMessage = "Hai appena ricevuto €" + bonusAmount + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito gratuito, scarica l'APP e assicurati di inserire il codice passaparola '" + referralCodeValue + "' in fase di pagamento all'interno dell'APP iOS " + appStoreUrl + " o Android " + googlePlayStoreUrl;
            }
        }
    }

    private void sendSmsButtonPressed()
    {
        Log.i("INFO","Send SMS Button Pressed");

        // ACTION_SENDTO with a bare "smsto:" URI opens a messaging app with no recipient filled in
        // and the body in the sms_body extra.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);

        smsIntent.setType("text/plain");
        smsIntent.setData(Uri.parse("smsto:"));
        smsIntent.putExtra("sms_body",smsInviteMessage);

        // The resolveActivity check skips the launch when no app can handle the intent, which
        // avoids an ActivityNotFoundException.
        if (smsIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            startActivity (smsIntent);
        }
    }

    /**
     * Keeps an explicit reference to the fragment it refreshes and is created fresh each time the
     * fragment starts.
     */
    public class ReferralCodeFragmentReceiver extends BroadcastReceiver
    {
        private ReferralCodeFragment fragment = null;

        public ReferralCodeFragmentReceiver(ReferralCodeFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context,Intent intent)
        {
            // Logs with an empty tag, unlike the other log calls in this class.
            Log.i("","ReferralCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The action is checked again, even though the filter registered in onStart admits
            // only this action.
            if (intent.getAction().equals("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                // The source extra is expected on every app-content broadcast; this code reads it
                // without a null check.
                String source = intent.getExtras().getString("com.gardenix.GardeNix.SOURCE");

                // Content loaded for other sources is ignored, so only refreshes this fragment
                // asked for redraw it.
                if (source.equals("com.gardenix.GardeNix.SOURCE_REFERRAL_CODE_REFRESH"))
                {
                    // Re-reads the code and rebuilds the invite messages; if the code is still
                    // "....." it requests another refresh.
                    fragment.refreshView();
                }
            }
        }
    }
}
