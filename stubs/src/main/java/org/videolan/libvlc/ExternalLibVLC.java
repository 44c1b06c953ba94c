/*
 * Stand-in for the app's optional full-codec libVLC, org.videolan.libvlc.ExternalLibVLC: written
 * from the app's callers.
 */
package org.videolan.libvlc;

/** The optional external libVLC with every audio codec (AC3, E-AC3, DTS, TrueHD). */
public final class ExternalLibVLC {

    private ExternalLibVLC() {
    }

    /** Whether the external libVLC is installed: it is not part of this build. */
    public static boolean isSupported() {
        return false;
    }
}
