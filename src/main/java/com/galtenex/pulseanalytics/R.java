package com.galtenex.pulseanalytics;

public final class R {
    private R() {
        // Prevents instantiation
    }
}
