package io.dalnero.zap.core;

public final class R {
    private R() {}
}
