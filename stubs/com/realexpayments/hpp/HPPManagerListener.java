/*
 * Stand-in for the Realex Payments HPP SDK's listener (a billing service; see README): the host
 * activity implements it, and the payment page reports its outcome through it.
 */
package com.realexpayments.hpp;

public interface HPPManagerListener<T> {

    void hppManagerCompletedWithResult(T t);

    void hppManagerFailedWithError(HPPError error);

    void hppManagerCancelled();
}
