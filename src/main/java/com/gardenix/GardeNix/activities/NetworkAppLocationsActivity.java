/*
 * Turns each entry of the network app content's locations array into one row map, which a
 * SimpleAdapter binds to the row layout, with a view binder that loads the image through Picasso.
 * A tap saves the chosen entry's app ID and location ID to shared preferences, then hands over to
 * the summary screen.
 */
package com.gardenix.GardeNix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the network app's car washes. A tap selects that car wash and returns to the summary,
 * which is started again so that it shows the selection.
 */
public class NetworkAppLocationsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_network_app_locations);

		// Final so the click listener can read it; rows are added one per entry in array order, so
		// a row's position is also its array index.
		final JSONArray locationsJsonArray = AppManager.getInstance().networkAppContent.optJSONArray("locations");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

		for (int index = 0; index < locationsJsonArray.length(); index++) {
			JSONObject locationJsonObject = locationsJsonArray.optJSONObject(index);
			Map<String, String> row = new HashMap<String, String>();
			row.put("imageUrl", locationJsonObject.optString("imageUrl"));
			row.put("locationName", locationJsonObject.optString("locationName"));
			row.put("address", locationJsonObject.optString("address"));
			// For example, city Austin and state TX give "Austin, TX"; optString gives an empty
			// string for a missing key, so an entry with neither shows ", ".
			row.put("cityState", locationJsonObject.optString("city") + ", " + locationJsonObject.optString("state"));
			rows.add(row);
		}

		// The key array and the view ID array pair up by position: imageUrl to the image,
		// locationName to the name, address to the address, cityState to the city and state text.
		SimpleAdapter adapter = new SimpleAdapter(this, rows, R.layout.list_row_network_app_location,
				new String[] { "imageUrl", "locationName", "address", "cityState" },
				new int[] { R.id.img_network_app_location_image, R.id.text_network_app_location_name, R.id.text_network_app_location_address, R.id.text_network_app_location_city_state });
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			// For the image view the text representation is the row's imageUrl string; returning
			// true says the binder handled the view, and false leaves the text views to the
			// adapter's default binding.
			public boolean setViewValue (View view, Object data, String textRepresentation) {
				if (view instanceof ImageView) {
					// The placeholder shows until the image arrives.
					Picasso.with(view.getContext()).load(textRepresentation).placeholder(R.drawable.networkapp_location_loading).into((ImageView)view);
					return true;
				}
				return false;
			}
		});

		ListView listView = (ListView)findViewById(R.id.listview_network_app_locations);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				// Reads the same array by position, which works because of the one-row-per-entry
				// order above.
				JSONObject locationJsonObject = locationsJsonArray.optJSONObject(position);

				Log.i("INFO", "Selected Car Wash [" + locationJsonObject.optString("locationName") + "]");

				view.playSoundEffect(SoundEffectConstants.CLICK);

				SharedPreferences.Editor editor = getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
				editor.putString("com.gardenix.GardeNix.KEY_APP_ID_SELECTED", locationJsonObject.optString("appId"));
				editor.putString("com.gardenix.GardeNix.KEY_LOCATION_ID_SELECTED", locationJsonObject.optString("locationId"));
				// commit writes synchronously, so the saved selection is in place before the
				// summary starts and reads it.
				editor.commit();

				// The summary builds its list in onCreate, so it is started again in place of the old one
				startActivity(new Intent(NetworkAppLocationsActivity.this, NetworkAppSummaryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				// Removes this list from the back stack, so Back from the summary does not return
				// here.
				finish();
			}
		});
	}
}
