package com.tapjoy;

/** Stand-in for the Tapjoy SDK (not served by any registry): the answer to a balance request. */
public interface TJGetCurrencyBalanceListener {

    void onGetCurrencyBalanceResponse(String currencyName, int balance);

    void onGetCurrencyBalanceResponseFailure(String error);
}
