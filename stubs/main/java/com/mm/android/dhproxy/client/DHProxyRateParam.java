package com.mm.android.dhproxy.client;

/** P2P library stand-in (stubs/): an empty vendor type that DHProxyClient's signatures name. */
public class DHProxyRateParam {
}
