package app.vdo.player;

import params.VdoInitParams;

/**
 * Where a load's media comes from.
 */
public enum SourceType {
    OTP, TOKEN, MEDIA_URL, OFFLINE;

    public boolean isOffline() {
        return this == OFFLINE;
    }

    public boolean isOnline() {
        return this != OFFLINE;
    }

    /** The source that the params name: offline, then token, then otp, else a media URL. */
    public static SourceType of(VdoInitParams params) {
        return params.offline ? OFFLINE : params.token != null ? TOKEN
                : params.otp != null ? OTP : MEDIA_URL;
    }
}
