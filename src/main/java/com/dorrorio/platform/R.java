package com.dorrorio.platform;

public final class R {
    private R() {
    }
}
