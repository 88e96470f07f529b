/*
 * Stand-in for stripe-android's card token (a billing service; see README): only its ID.
 */
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {

        this.id = id;
    }

    public String getId() {

        return id;
    }
}
