/*
 * Stand-in for the Realex Payments HPP SDK's payment page (a billing service; see README): a plain
 * page showing the amount with a Pay button. Pressing it closes the page and reports to the host
 * activity, which must implement HPPManagerListener: cancelled, unless test code switched the
 * manager to paid; then completed, with a consumer response of the type the listener's
 * hppManagerCompletedWithResult declares (made with its no-argument constructor, its fields named
 * in lower_case_with_underscores as the consumer's answer names them).
 */
package com.realexpayments.hpp;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HPPManagerFragment extends Fragment {

    private HPPManagerListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof HPPManagerListener)) {
            throw new ClassCastException(activity + " must implement HPPManagerListener");
        }
        listener = (HPPManagerListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);

        TextView amountText = new TextView(inflater.getContext());
        amountText.setText("Card Payment: " + getArguments().getString("AMOUNT") + " " + getArguments().getString("CURRENCY") + " (minor units)");
        page.addView(amountText);

        Button payButton = new Button(inflater.getContext());
        payButton.setText("Pay");
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answer();
            }
        });
        page.addView(payButton);

        return page;
    }

    private void answer() {

        Log.i("INFO", "Realex HPP Stand-In Answering [" + (HPPManager.paid ? "Paid" : "Cancelled") + "]");

        final HPPManagerListener hppManagerListener = listener;
        getFragmentManager().beginTransaction().remove(this).commit();

        if (!HPPManager.paid) {
            hppManagerListener.hppManagerCancelled();
            return;
        }

        try {
            hppManagerListener.hppManagerCompletedWithResult(consumerResponse(hppManagerListener));
        } catch (Exception exception) {
            hppManagerListener.hppManagerFailedWithError(new HPPError(exception.getMessage()));
        }
    }

    private Object consumerResponse(HPPManagerListener hppManagerListener) throws Exception {

        Class<?> responseType = null;
        for (Method method : hppManagerListener.getClass().getDeclaredMethods()) {
            if (method.getName().equals("hppManagerCompletedWithResult") && method.getParameterTypes()[0] != Object.class) {
                responseType = method.getParameterTypes()[0];
            }
        }

        Map<String, String> values = new HashMap<String, String>();
        values.put("merchant_id", getArguments().getString("MERCHANT_ID"));
        values.put("account", getArguments().getString("ACCOUNT"));
        values.put("order_id", UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        values.put("amount", getArguments().getString("AMOUNT"));
        values.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        // Result 00, message Authorised and auth code 12345 are fixed here, so every paid run
        // reports the same approval; with the real SDK the consumer response comes from the
        // merchant's consumer URL after the hosted page posts to it.
        values.put("result", "00");
        values.put("message", "Authorised");
        values.put("auth_code", "12345");
        values.put("pas_ref", UUID.randomUUID().toString().replace("-", "").substring(0, 16));

        Object response = responseType.getDeclaredConstructor().newInstance();
        for (Field field : responseType.getDeclaredFields()) {
            String name = field.getName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
            if (field.getType() == String.class && values.containsKey(name)) {
                field.setAccessible(true);
                field.set(response, values.get(name));
            }
        }
        return response;
    }
}
