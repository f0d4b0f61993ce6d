package com.syvonex.rokidbus.shared;

public final class R {
    private R() {}
}
