/*
 * Stand-in for the Realex Payments HPP SDK's error (a billing service; see README).
 */
package com.realexpayments.hpp;

public class HPPError extends RuntimeException {

    public HPPError(String message) {

        super(message);
    }
}
