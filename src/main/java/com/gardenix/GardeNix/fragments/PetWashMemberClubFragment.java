/*
 * Shows the pet wash member club entry screen and decides where the user goes next. A user who is
 * not logged in is sent to the account overview, along with the texts to show and the details
 * needed to return here. A user whose membership is already marked purchased goes straight to the
 * summary. Anyone else sees the logo, the invitation text and a styled Continue button. That
 * button stays disabled until a content refresh, requested from the host activity, is broadcast
 * back to the receiver registered between onStart and onStop, which then calls
 * checkPurchasedStatus.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.BaseActivity;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class PetWashMemberClubFragment extends Fragment {
	/**
	 * A new receiver is created on each onStart, and this same instance is unregistered in onStop,
	 * so the two calls always pair up.
	 */
	BroadcastReceiver broadcastReceiver;
	/**
	 * Set on attach and cleared on detach; Picasso uses it to load the logo.
	 */
	Context context;
	/**
	 * Assigned only in the logged-in branch of onViewCreated, which checkPurchasedStatus relies on
	 * when it re-enables the button.
	 */
	Button continueButton;
	FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside PetWashMemberClubFragment onAttach(Context)...");
        // Both attach overloads store the context the same way, so the assignment is harmless if
        // both run.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside PetWashMemberClubFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

	public void onStart() {
		super.onStart();
		Log.i("INFO","Inside PetWashMemberClubFragment onStart...");

		// Only the app content received action is registered, scoped to the host activity for as
		// long as the fragment is started.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED");
		broadcastReceiver = new PetWashMemberClubFragmentReceiver(this);
		getActivity().registerReceiver(broadcastReceiver, filter);
	}

	public void onStop() {
		super.onStop();
		Log.i("INFO","Inside PetWashMemberClubFragment onStop...");
		// Unregistering a receiver that is not registered throws, so this depends on onStart
		// having registered the current instance.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO","Inside PetWashMemberClubFragment onCreate...");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO","Inside PetWashMemberClubFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club, container, false);
    }

	public void onViewCreated(View view, final Bundle savedInstanceState) {
		Log.i("INFO","Inside PetWashMemberClubFragment onViewCreated...");

		// Use the app content to obtain the app logo image url
		// and the invitation text.

		boolean isLoggedIn = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE).
				getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);
		// Arguments must be present; a missing INCLUDE_BACK_BUTTON key reads as false.
		String thisFragmentId = getArguments().getString("FRAGMENT_ID");
		String thisMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
		boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

		if (!isLoggedIn) {
			// Present the Account Overview fragment for sign in or sign up.
			// This will display instructions, as well as an opportunity to
			// sign up for a new account or sign in to an existing account.

			HashMap<String, Object> accountArgs = new HashMap<String, Object>();
			accountArgs.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_FRAGMENT_ID", thisFragmentId);
			accountArgs.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_MENU_ITEM_TITLE", thisMenuItemTitle);
			// The account arguments carry the back button flag as the string "Y" or "N" rather
			// than a boolean.
			String includeBackButtonString = (!includeBackButton ? "N" : "Y");
			accountArgs.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButtonString);
			accountArgs.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
			accountArgs.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\n" +
					"enjoy the convenience and hassle-free\n" +
					"clean pet experience.");
			accountArgs.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
			accountArgs.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\n" +
					"know where to send your member updates.");
			accountArgs.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\n" +
					"to access your member perks.");
			((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, accountArgs);
		} else {
			continueButton = (Button)view.findViewById(R.id.button_pet_wash_member_club_continue);

			// optString returns an empty string when "purchased" is absent, so a missing value
			// takes the refresh path just like "N".
			String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").
					optString("purchased");
			Log.i("INFO","Pet Wash Membership Purchased [" + sPurchasedPetWashMembership + "]");
			if (sPurchasedPetWashMembership.equals("Y")) {
				// Present the Pet Wash Member Club Summary fragment.
				// This will display the individual user's membership information.

				((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
				// Stops here so that no views are set up for a screen that is being replaced.
				return;
			} else {
				// Force the app to download fresh app content.
				continueButton.setEnabled(false);
				((BaseActivity)getActivity()).getAppContent("com.gardenix.GardeNix.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");
			}

			// This is filled from the content already held, while the refresh is still pending.
			String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").
					optString("carWashLogoImageUrl");
			ImageView logoImageView = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_app_logo);
			Picasso.with(context).load(carWashLogoImageUrl).into(logoImageView);

			String sInvitationText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("petWashMemberClubInvitationText");
			TextView invitationTextView = (TextView)view.findViewById(R.id.text_pet_wash_member_club_overview);
			invitationTextView.setText(sInvitationText);

			// Set up the Continue button listener.

			continueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("INFO","Pressed CONTINUE...");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					// Present either the Pet Wash Member Club Summary fragment or the Pet Wash Member Club Select Plan fragment.
					// If the user has purchased a membership plan, just display a Pet Wash Membership Summary.
					// Otherwise, present the user with the Select Plan page that will allow the user to purchase a membership.

					String thisFragmentId = "PetWashMemberClub";
					// Reads the purchase value captured when the view was created, not any
					// refreshed content.
					if (sPurchasedPetWashMembership.equals("Y")) {
						((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
					} else {
						HashMap<String,Object> args = new HashMap<String, Object>();
						// Tells the select plan screen which fragment it was opened from.
						args.put("com.gardenix.GardeNix.KEY_PREVIOUS_FRAGMENT_ID", thisFragmentId);
						((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, args);
					}
				}
			});

			// Set the text and button colors, if necessary.

			String textColor = AppManager.getInstance().appContent.
					optJSONObject("styles").optString("carWashMembershipTextColor");
			String buttonColor = AppManager.getInstance().appContent.
					optJSONObject("styles").optString("carWashMembershipButtonColor");
			TextView titleTextView = (TextView)view.findViewById(R.id.text_pet_wash_member_club_title);
			// Uses the same view id as the invitation text, so the overview text gets the custom
			// colour too.
			TextView overviewTextView = (TextView)view.findViewById(R.id.text_pet_wash_member_club_overview);
			// Only values that contain "rgb" are converted; empty or other formats keep the
			// layout's colours.
			if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
				int textRGBColor = AppManager.getInstance().getColorWithRGB(textColor);
				titleTextView.setTextColor(textRGBColor);
				overviewTextView.setTextColor(textRGBColor);
			}
			if (!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0) {
				int buttonRGBColor = AppManager.getInstance().getColorWithRGB(buttonColor);
				GradientDrawable buttonDrawable = new GradientDrawable();
				// Converts 8 dp to pixels for the rounded corners; the new drawable replaces the
				// button's whole background.
				buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				buttonDrawable.setShape(GradientDrawable.RECTANGLE);
				buttonDrawable.setColor(buttonRGBColor);
				continueButton.setBackground(buttonDrawable);
			}
		}
	}

	public void onDetach() {
		Log.i("INFO","Inside PetWashMemberClubFragment onDetach...");
		super.onDetach();
		// Drops the context once the fragment is no longer attached.
		context = null;
	}

	/**
	 * Runs after the refresh broadcast, so it reads the updated app content.
	 */
	private void checkPurchasedStatus() {
		String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").
				optString("purchased");
		Log.i("INFO","Check Purchased Status... Purchased [" + sPurchasedPetWashMembership + "]");
		if (sPurchasedPetWashMembership.equals("Y")) {
			// Present the Pet Wash Member Club Summary fragment.
			// This will display the individual user's membership information.
			((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
			return;
		}
		// Not purchased after the refresh: Continue becomes usable so the user can go on to the
		// select plan screen.
		continueButton.setEnabled(true);
	}

	// Member Club Fragment Receiver
	
	public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver {
		/**
		 * Holds the fragment whose status check it triggers; as an inner class it also holds the
		 * outer instance implicitly.
		 */
		private PetWashMemberClubFragment fragment = null;
		
		public PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("","PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
			String sAction = intent.getAction();
			// The filter registers only this action, and the check keeps any other action from
			// doing anything.
			if (sAction.equals("com.gardenix.GardeNix.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
				Bundle bundle = intent.getExtras();
				// Extras are expected to carry a source string; without it, the equals call below
				// would have no value to work on.
				String source = bundle.getString("com.gardenix.GardeNix.SOURCE");
				// Content broadcasts from other sources are ignored, so only the refresh started
				// by this fragment re-checks the purchase.
				if (source.equals("com.gardenix.GardeNix.SOURCE_PET_WASH_MEMBERSHIP_REFRESH")) {
					fragment.checkPurchasedStatus();
				}
			}
		}
	}
}
