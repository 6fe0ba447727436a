package com.tapjoy;

/** Stand-in for the Tapjoy SDK (not served by any registry): told of earned currency, which never comes. */
public interface TJEarnedCurrencyListener {

    void onEarnedCurrency(String currencyName, int amount);
}
