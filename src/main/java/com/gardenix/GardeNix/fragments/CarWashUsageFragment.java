/*
 * Shows the signed-in user's car wash usage history as a list or, when no user is signed in, sends
 * them to the account overview screen instead. Once the view exists, it reads a logged-in flag
 * from shared preferences, sets up the toolbar and starts a Volley GET for the history. The
 * success callback stores the JSON array, and refreshUsage turns it into CarWashUsageItem rows
 * that CarWashUsageItemArrayAdapter renders. The list and the info message share the screen, and
 * loading text, error text or an empty-list message take the list's place. A context captured on
 * attach and cleared on detach falls back to the activity or the AppManager instance when it is
 * null.
 */
package com.gardenix.GardeNix.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.gardenix.GardeNix.R;
import com.gardenix.GardeNix.activities.TabsActivity;
import com.gardenix.GardeNix.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashUsageFragment extends Fragment {

    /**
     * Set by both onAttach overloads and cleared in onDetach, so any code that needs a Context
     * here must handle null by falling back to getActivity() and then to AppManager.
     */
    Context context;
    /**
     * Holds the last array returned by the web service; refreshUsage reads it, so the success
     * listener assigns it before calling that method.
     */
    JSONArray jsonCarWashUsage;
    /**
     * Rebuilt in place on each refresh and passed to the adapter, whose values field then refers
     * to this same list.
     */
    ArrayList<CarWashUsageItem> carWashUsageList = new ArrayList<>();

    FrameLayout frameLayout;
    ListView listView;
    TextView infoMessage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload, while newer ones reach it through
     * super.onAttach(Context), so both paths store the same host.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashUsageFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashUsageFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_usage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashUsageFragment onViewCreated...");

        // Check if user is logged in
        boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.gardenix.GardeNix.KEY_USER_LOGGED_IN", false);
        // getArguments() must be non-null here; the three values are read before the login check
        // because the signed-out branch forwards them under pre-login keys with this screen's
        // titles.
        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        if (!userLoggedIn) {
            // Navigate to Account Overview screen
            HashMap<String, String> paramsMap = new HashMap<>();
            paramsMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            paramsMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            // The map holds only strings, so the back-button flag travels as "Y" or "N".
            paramsMap.put("com.gardenix.GardeNix.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");
            paramsMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Usage History");
            paramsMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to view\nhistory of all your usage\nin the app.");
            paramsMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            paramsMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below\nto create your account.");
            paramsMap.put("com.gardenix.GardeNix.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, paramsMap);
        } else {
            // Setup back button action
            final ImageView img_back_button = (ImageView) view.findViewById(R.id.img_car_wash_usage_back_button);
            // Pressing back shows the More screen with no back button and a null parameter map.
            img_back_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // Setup back button image
            AppManager.getInstance().configureBackButtonImage(context, img_back_button);

            // Configure UI elements
            listView = (ListView) view.findViewById(R.id.listview_car_wash_usage);
            // Both views are looked up only in the signed-in branch, and getCarWashUsage and
            // refreshUsage depend on them, which is why the fetch starts only here.
            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_usage_info_message);

            // Setup navigation bar
            TextView title = (TextView) view.findViewById(R.id.top_toolbar_car_wash_usage_title);
            title.setText(AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_MENU_ITEM_USAGE_HISTORY"));
            RelativeLayout navigationBar = (RelativeLayout) view.findViewById(R.id.top_toolbar_car_wash_usage);
            AppManager.getInstance().configureNavigationBarAppearance(context, navigationBar, title, img_back_button);

            // Fetch usage history
            getCarWashUsage();
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashUsageFragment onDetach...");
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to its host; refreshUsage and the
        // adapter then fall back to getActivity() or the AppManager instance.
        context = null;
    }

    /* Custom class for Usage items */
    public class CarWashUsageItem {

        /**
         * Every field keeps the raw string from the response. Because refreshUsage reads them with
         * optString, missing keys arrive as empty strings, and the timestamp stays text until
         * getView parses it.
         */
        private String programName;
        private String source;
        private String locationName;
        private String price;
        private String createDateTimeUTC;

        public CarWashUsageItem(String programName, String source, String locationName, String price, String createDateTimeUTC) {
            this.programName = programName;
            this.source = source;
            this.locationName = locationName;
            this.price = price;
            this.createDateTimeUTC = createDateTimeUTC;
        }

        public String getProgramName() {
            return programName;
        }

        public String getSource() {
            return source;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getPrice() {
            return price;
        }

        public String getCreateDateTimeUTC() {
            return createDateTimeUTC;
        }
    }

    /* Custom ArrayAdapter class for Usage items */
    public class CarWashUsageItemArrayAdapter extends ArrayAdapter<CarWashUsageItem> {
        /**
         * As an inner class the adapter can also reach the fragment's getActivity(), which getView
         * uses when this context is null.
         */
        private final Context context;
        private final int resourceId;

        private final List<CarWashUsageItem> values;

        public CarWashUsageItemArrayAdapter(Context context, int resourceId, List<CarWashUsageItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The fallback order is the adapter's own context, then the fragment's activity, then
            // the AppManager instance, which this code treats as a Context.
            Context safeContext = this.context;
            if (safeContext == null) {
                if (getActivity() == null)
                    safeContext = AppManager.getInstance();
                else
                    safeContext = getActivity();
            }

            LayoutInflater inflater = (LayoutInflater) safeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);
            final CarWashUsageItem usageItem = values.get(position);

            // Wash name
            TextView txtCarWashProgramName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            txtCarWashProgramName.setText(usageItem.getProgramName());

            // Check if location name needs to be shown
            int locationNameVisibility = View.GONE;
            // The location line is shown only when the app content lists more than one location:
            // two locations give VISIBLE and one gives GONE. This check runs again for every row.
            if (AppManager.getInstance().appContent.optJSONArray("locations").length() > 1)
                locationNameVisibility = View.VISIBLE;

            // Location name
            TextView txtCarWashLocationName = (TextView) rowView.findViewById(R.id.text_car_wash_location_name);
            txtCarWashLocationName.setText(usageItem.getLocationName());
            txtCarWashLocationName.setVisibility(locationNameVisibility);

            // Source Type
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            // The label is chosen by later overrides. MEMBER wins, then FLEET, and any other
            // source is a one-time purchase with the price appended only when it is non-empty. For
            // example, source "APP", price "9.99" and symbol "$" give "One-Time Purchase ($9.99)",
            // while source "FLEET" ignores the price.
            String sourceOfWash = usageItem.getPrice().equals("") ? "One-Time Purchase" : "One-Time Purchase (" + currencySymbol + usageItem.getPrice() + ")";
            sourceOfWash = usageItem.getSource().equals("MEMBER") ? "Membership Use" : sourceOfWash;
            sourceOfWash = usageItem.getSource().equals("FLEET") ? "Fleet Account Use" : sourceOfWash;
            TextView txtCarWashProgramSource = (TextView) rowView.findViewById(R.id.text_car_wash_usage_source);
            txtCarWashProgramSource.setText(sourceOfWash);

            // Date Time
            TextView txtCarWashProgramDateTime = (TextView) rowView.findViewById(R.id.text_car_wash_usage_date_time);
            // The stored value must be a decimal count of epoch milliseconds. SimpleDateFormat
            // renders it in the device's default time zone, with day, short month and year on one
            // line and 12-hour time with AM/PM on the next.
            txtCarWashProgramDateTime.setText(new SimpleDateFormat("d MMM yyyy\nh:mm a").format(new Date(Long.valueOf(usageItem.getCreateDateTimeUTC()))));

            return rowView;
        }
    }

    /**
     * Rebuilds carWashUsageList from jsonCarWashUsage, attaches a fresh adapter and swaps in the
     * empty-list message when the array holds nothing. The array and both view fields must be set
     * before this runs.
     */
    private void refreshUsage() {
        Log.i("INFO", "Refresh Usage");

        // Update array list
        carWashUsageList.clear();
        for (int i = 0; i < jsonCarWashUsage.length(); i++) {
            // Each element is read as an object, and optString yields an empty string for any key
            // it lacks.
            JSONObject jsonObject = jsonCarWashUsage.optJSONObject(i);
            String programName = jsonObject.optString("programName");
            String source = jsonObject.optString("source");
            String locationName = jsonObject.optString("locationName");
            String price = jsonObject.optString("price");
            String createDateTimeUTC = jsonObject.optString("createDateTimeUTC");
            carWashUsageList.add(new CarWashUsageItem(programName, source, locationName, price, createDateTimeUTC));
        }

        // Setup ListView content
        Context safeContext = this.context;
        if (safeContext == null) {
            if (getActivity() == null)
                safeContext = AppManager.getInstance();
            else
                safeContext = getActivity();
        }
        // A new adapter is created on every refresh and replaces whichever one the ListView held
        // before.
        CarWashUsageItemArrayAdapter carWashUsageItemArrayAdapter = new CarWashUsageItemArrayAdapter(safeContext, R.layout.list_row_car_wash_usage_item, carWashUsageList);
        listView.setAdapter(carWashUsageItemArrayAdapter);
        carWashUsageItemArrayAdapter.notifyDataSetChanged();

        // Check if list is empty
        if (carWashUsageList.isEmpty()) {
            String noUsageMessage = AppManager.getLocalizedString("com.gardenix.GardeNix.STRING_NO_USAGE_YET");
            String emptyListMessage = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashUsageHistoryEmptyMessage");
            // Server-provided text is used unless it is empty or the literal "null", which
            // optString returns for a JSON null value; otherwise the localized default stands.
            noUsageMessage = !emptyListMessage.isEmpty() && !emptyListMessage.equals("null") ? emptyListMessage : noUsageMessage;
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText(noUsageMessage);
        }
    }

    /**
     * Starts an asynchronous fetch and returns at once, and the list stays hidden behind the
     * loading text until one of the two listeners runs.
     */
    private void getCarWashUsage() {
        Log.i("INFO", "Get Car Wash Usage");

        // Show loading message
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Prepare Web Service attributes
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.gardenix.GardeNix.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // An empty email is sent when none has been stored.
        String user_email_address = sharedPreferences.getString("com.gardenix.GardeNix.KEY_USER_EMAIL_ADDRESS", "");

        // Invoke Web Service
        String webServiceURL = "https://www.mobile-services.example/ws/mobile/getcarwashusage.php";
        webServiceURL += "?appid=" + AppManager.getInstance().getAppId();
        // Uri.encode escapes characters such as @ and + in the address so the whole email arrives
        // as one query value.
        webServiceURL += "&email=" + Uri.encode(user_email_address);

        // (GET) Success response listener
        Response.Listener<JSONArray> successResponseListener = new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Usage) = [" + response.toString() + "]");

                // Show usage list
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                // The response is stored in the field first because refreshUsage reads it from
                // there rather than taking a parameter.
                jsonCarWashUsage = response;
                refreshUsage();
            }
        };

        // (GET) Error response listener
        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure replaces "Loading..." with an error message; the list stays hidden.
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Usage)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("An unexpected error occurred when retrieving your usage history. Please try again or contact support if the error continues.");
            }
        };

        // Form GET request
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, webServiceURL, null, successResponseListener, errorResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this while sending the request, so the access token is read at send
                // time rather than when the request object is built.
                Map<String, String> headers = new HashMap<>();
                // Append access token
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Disable caching and set retry policy
        jsonArrayRequest.setShouldCache(false);
        // Caching is off so each call goes to the server. A maximum retry count of -1 leaves no
        // attempt remaining, so a failure goes straight to the error listener.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add request to HTTP request queue
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        // Logged after queuing; the request may already be in progress on Volley's own threads.
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");
    }
}
