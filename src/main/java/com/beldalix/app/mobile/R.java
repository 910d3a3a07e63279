package com.beldalix.app.mobile;

public final class R {
    private R() {}
}
