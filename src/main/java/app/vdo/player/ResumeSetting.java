/*
 * Carries a resume position as a Parcelable; the no-argument constructor leaves enabled false and
 * both times zero.
 */
package app.vdo.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The API host's resume position for a video and when it was set; a new one is disabled.
 */
public class ResumeSetting implements Parcelable {
    public boolean enabled;
    /** ms */
    public long position;
    /** ms */
    public long updatedAt;

    public ResumeSetting() {
    }

    public ResumeSetting(boolean enabled, long position, long updatedAt) {
        this.enabled = enabled;
        this.position = position;
        this.updatedAt = updatedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written as enabled (1 or 0), position, updatedAt; createFromParcel must read in this
        // order.
        out.writeInt(enabled ? 1 : 0);
        out.writeLong(position);
        out.writeLong(updatedAt);
    }

    public static final Creator<ResumeSetting> CREATOR = new Creator<ResumeSetting>() {
        @Override
        public ResumeSetting createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order; any int
            // other than 1 reads as disabled.
            return new ResumeSetting(in.readInt() == 1, in.readLong(), in.readLong());
        }

        @Override
        public ResumeSetting[] newArray(int size) {
            return new ResumeSetting[size];
        }
    };
}
