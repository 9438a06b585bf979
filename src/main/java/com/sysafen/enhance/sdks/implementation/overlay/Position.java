package com.sysafen.enhance.sdks.implementation.overlay;

/** Where an overlay (banner) ad is shown. */
public enum Position {
    /**
     * Only the top and bottom edges are supported.
     */
    TOP, BOTTOM
}
