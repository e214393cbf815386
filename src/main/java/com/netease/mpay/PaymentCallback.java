package com.netease.mpay;

/**
 * The game's callback for the result code of a payment.
 */
public interface PaymentCallback {
    /**
     * Receives the result code of a payment; this interface defines no code values itself.
     */
    void onFinish(int code);
}
