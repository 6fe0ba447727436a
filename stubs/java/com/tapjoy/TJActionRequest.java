package com.tapjoy;

/** Stand-in for the Tapjoy SDK (not served by any registry): a purchase or reward request from content. */
public interface TJActionRequest {
}
