/*
 * Stand-in for stripe-android's card input widget (a billing service; see README): a plain row of
 * number, expiry (MM/YY) and CVC fields that builds a Card once all three are filled.
 */
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardInputWidget extends LinearLayout {

    public interface CardInputListener {

        void onFocusChange(String focusField);

        void onCardComplete();

        void onExpirationComplete();

        void onCvcComplete();
    }

    private final EditText cardNumberEditText;
    private final EditText expiryDateEditText;
    private final EditText cvcNumberEditText;
    private CardInputListener cardInputListener;

    public CardInputWidget(Context context) {

        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attributeSet) {

        this(context, attributeSet, 0);
    }

    public CardInputWidget(Context context, AttributeSet attributeSet, int defaultStyle) {

        super(context, attributeSet, defaultStyle);
        setOrientation(HORIZONTAL);

        cardNumberEditText = addField("Card number", 3, "focus_card");
        expiryDateEditText = addField("MM/YY", 1, "focus_expiry");
        cvcNumberEditText = addField("CVC", 1, "focus_cvc");
    }

    private EditText addField(String hint, int weight, final String focusField) {

        final EditText editText = new EditText(getContext());
        editText.setHint(hint);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setSingleLine(true);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && cardInputListener != null) {
                    cardInputListener.onFocusChange(focusField);
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                if (cardInputListener == null) {
                    return;
                }
                if (editText == cardNumberEditText && cardNumber() != null) {
                    cardInputListener.onCardComplete();
                } else if (editText == expiryDateEditText && expiry() != null) {
                    cardInputListener.onExpirationComplete();
                } else if (editText == cvcNumberEditText && cvc() != null) {
                    cardInputListener.onCvcComplete();
                }
            }
        });
        addView(editText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));

        return editText;
    }

    public void setCardInputListener(CardInputListener cardInputListener) {

        this.cardInputListener = cardInputListener;
    }

    /**
     * The card typed in, or null while a field is incomplete.
     */
    public Card getCard() {

        String number = cardNumber();
        int[] expiry = expiry();
        String cvc = cvc();

        if (number == null || expiry == null || cvc == null) {
            return null;
        }
        return new Card(number, expiry[0], expiry[1], cvc);
    }

    private String cardNumber() {

        String number = cardNumberEditText.getText().toString().replaceAll("[^0-9]", "");
        // Only the digit count is checked here; stripe-android's widget also rejects numbers that
        // fail the Luhn checksum, so in this stub a mistyped 16-digit number still counts as
        // complete.
        return (number.length() >= 13 && number.length() <= 19) ? number : null;
    }

    private int[] expiry() {

        String expiry = expiryDateEditText.getText().toString().replaceAll("[^0-9]", "");
        if (expiry.length() != 4) {
            return null;
        }
        int month = Integer.parseInt(expiry.substring(0, 2));
        // The year is read as 20YY and never compared with today, unlike stripe-android, which
        // treats a past expiry as invalid; for example 01/20 gives month 1, year 2020 and is
        // accepted here.
        return (month >= 1 && month <= 12) ? new int[] {month, 2000 + Integer.parseInt(expiry.substring(2))} : null;
    }

    private String cvc() {

        String cvc = cvcNumberEditText.getText().toString();
        return cvc.matches("[0-9]{3,4}") ? cvc : null;
    }
}
