/*
 * Queries the order status on a background thread and stores the code in the activity's
 * resultCode. On an API exception the previous value stays.
 */
package com.netease.mpay;

class PayResultThread extends Thread {
    final EcardPayActivity owner;

    PayResultThread(EcardPayActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.resultCode = new NeteaseApiClient(owner.activity, owner.gameId).getOrderStatus(owner.paymentId, owner.token, owner.orderId);
        } catch (NeteaseApiClient.ApiException e) {
            e.printStackTrace();
        }
    }
}
