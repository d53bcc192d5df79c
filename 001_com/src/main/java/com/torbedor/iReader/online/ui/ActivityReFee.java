package com.torbedor.iReader.online.ui;

/**
 * A payment page opened again from a page or a running order; it behaves as ActivityFee.
 */
public class ActivityReFee extends ActivityFee {
}
