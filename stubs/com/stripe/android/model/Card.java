/*
 * Stand-in for stripe-android's card model (a billing service; see README): the number, expiry
 * and CVC typed in, with the brand and last four digits the app shows.
 */
package com.stripe.android.model;

public class Card {

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {

        this.number = number.replaceAll("[^0-9]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    public String getBrand() {

        if (number.startsWith("4")) {
            return "Visa";
        } else if (number.startsWith("34") || number.startsWith("37")) {
            return "American Express";
        } else if (number.startsWith("5") || number.startsWith("2")) {
            return "MasterCard";
        } else if (number.startsWith("6")) {
            return "Discover";
        }
        return "Unknown";
    }

    public String getLast4() {

        return number.length() < 4 ? number : number.substring(number.length() - 4);
    }
}
