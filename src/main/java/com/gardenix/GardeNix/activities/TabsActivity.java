package com.gardenix.GardeNix.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.utilities.AppManager;
import com.gardenix.GardeNix.utilities.RealexConsumerResponse;
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManagerListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tabbed screen: one bottom tab per menu item that the backend serves, and a container that
 * shows one fragment at a time, named by its fragment ID (the fragment's class name less
 * "Fragment"). The Realex payment page reports to this activity, which hands each outcome to the
 * payment screen on display.
 */
public class TabsActivity extends BaseActivity implements HPPManagerListener<RealexConsumerResponse> {

	private LinearLayout bottomButtonBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tabs);

		bottomButtonBar = (LinearLayout)findViewById(R.id.tabs_bottom_button_bar);

		// One tab per menu item, in the order the backend sends them
		JSONArray menuItems = AppManager.getInstance().menuItems;

		for (int index = 0; index < menuItems.length(); index++) {
			JSONObject menuItemJsonObject = menuItems.optJSONObject(index);
			final MenuItem menuItem = new MenuItem(menuItemJsonObject.optString("menuItemId"), menuItemJsonObject.optString("fragmentId"), menuItemJsonObject.optString("title"));

			LinearLayout tab = (LinearLayout)getLayoutInflater().inflate(R.layout.tab_menu_item, bottomButtonBar, false);
			((TextView)tab.findViewById(R.id.text_tab_title)).setText(menuItem.getTitle());
			tab.setTag(menuItem);
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					Log.i("INFO", "Pressed Tab [" + menuItem.getTitle() + "]");

					v.playSoundEffect(SoundEffectConstants.CLICK);

					highlightSelectedTab(menuItem.getMenuItemId());
					displayFragment(menuItem.getFragmentId(), menuItem.getTitle(), false, null);
				}
			});
			bottomButtonBar.addView(tab);
		}

		// The first tab shows at start
		if (savedInstanceState == null && bottomButtonBar.getChildCount() > 0) {
			MenuItem firstMenuItem = (MenuItem)bottomButtonBar.getChildAt(0).getTag();
			highlightSelectedTab(firstMenuItem.getMenuItemId());
			displayFragment(firstMenuItem.getFragmentId(), firstMenuItem.getTitle(), false, null);
		}
	}

	public LinearLayout getBottomButtonBar() {

		return bottomButtonBar;
	}

	/**
	 * Marks the tab of the given menu item as the selected one and every other tab as not.
	 */
	public void highlightSelectedTab(String menuItemId) {

		for (int index = 0; index < bottomButtonBar.getChildCount(); index++) {
			View tab = bottomButtonBar.getChildAt(index);
			boolean selected = ((MenuItem)tab.getTag()).getMenuItemId().equals(menuItemId);

			tab.setSelected(selected);
			tab.setBackgroundResource(selected ? R.color.tab_selected_background : R.color.tab_background);
		}
	}

	/**
	 * Shows the fragment that the ID names in the container. An ID that names no fragment class
	 * of the app is logged, and the current screen stays.
	 */
	public void displayFragment(String fragmentId, String title, boolean includeBackButton, Map parameters) {

		Log.i("INFO", "Display Fragment [" + fragmentId + "], Title [" + title + "], Include Back Button [" + includeBackButton + "], Parameters [" + parameters + "]");

		Fragment fragment;

		try {
			fragment = (Fragment)Class.forName("com.gardenix.GardeNix.fragments." + fragmentId + "Fragment").newInstance();
		} catch (Exception exception) {
			Log.i("INFO", "No Fragment for Fragment ID [" + fragmentId + "]... Staying on the Current Screen");
			return;
		}

		Bundle arguments = new Bundle();
		arguments.putString("FRAGMENT_ID", fragmentId);
		arguments.putString("MENU_ITEM_TITLE", title);
		arguments.putBoolean("INCLUDE_BACK_BUTTON", includeBackButton);
		arguments.putSerializable("BUNDLE_PARAMETERS_MAP", parameters == null ? new HashMap() : new HashMap(parameters));
		fragment.setArguments(arguments);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.tabs_fragment_container, fragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void hppManagerCompletedWithResult(RealexConsumerResponse realexConsumerResponse) {

		Log.i("INFO", "Realex HPP Completed... Handing to the Payment Fragment [" + getPaymentFragment() + "]");

		if (getPaymentFragment() != null) {
			getPaymentFragment().hppManagerCompletedWithResult(realexConsumerResponse);
		}
	}

	public void hppManagerFailedWithError(HPPError error) {

		Log.i("INFO", "Realex HPP Failed... Handing to the Payment Fragment [" + getPaymentFragment() + "]");

		if (getPaymentFragment() != null) {
			getPaymentFragment().hppManagerFailedWithError(error);
		}
	}

	public void hppManagerCancelled() {

		Log.i("INFO", "Realex HPP Cancelled... Handing to the Payment Fragment [" + getPaymentFragment() + "]");

		if (getPaymentFragment() != null) {
			getPaymentFragment().hppManagerCancelled();
		}
	}

	/**
	 * The payment screen on display, which the payment page's outcome goes to; null when none is.
	 */
	@SuppressWarnings("unchecked")
	private HPPManagerListener<RealexConsumerResponse> getPaymentFragment() {

		Fragment fragment = getFragmentManager().findFragmentById(R.id.tabs_fragment_container);

		return (fragment instanceof HPPManagerListener && fragment.isAdded()) ? (HPPManagerListener<RealexConsumerResponse>)fragment : null;
	}

	/**
	 * A bottom tab's menu item, kept as the tab's tag.
	 */
	public static class MenuItem {

		private final String menuItemId;
		private final String fragmentId;
		private final String title;

		public MenuItem (String menuItemId, String fragmentId, String title) {

			this.menuItemId = menuItemId;
			this.fragmentId = fragmentId;
			this.title = title;
		}

		public String getMenuItemId() {

			return menuItemId;
		}

		public String getFragmentId() {

			return fragmentId;
		}

		public String getTitle() {

			return title;
		}
	}
}
