package player.util;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import X.u_2;
import params.VdoInitParams;

/**
 * Player helpers: DRM security levels, decoder support and the encoded init params.
 */
public final class PlayerUtils {
    private PlayerUtils() {
    }

    /** Widevine security levels: L1 hardware backed, L3 software. */
    public enum DrmLevel {
        L1, L3
    }

    /**
     * Whether the device has a decoder for a video format.
     */
    public static final class TrackSupport {
        private static Set<String> decoderTypes;

        private TrackSupport() {
        }

        /**
         * A format can be decoded when its codec family is known and the device lists a decoder
         * for it, or lists no decoders at all.
         */
        public static boolean canDecodeFormat(Context context, u_2 format) {
            String mime = mimeOf(format.codecs);
            if (mime == null) {
                return false;
            }
            Set<String> decoders = decoderTypes();
            return decoders.isEmpty() || decoders.contains(mime);
        }

        /** The device's decoder MIME types, read once: the list does not change while it runs. */
        private static synchronized Set<String> decoderTypes() {
            if (decoderTypes == null) {
                decoderTypes = new HashSet<>();
                for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                    if (!info.isEncoder()) {
                        for (String type : info.getSupportedTypes()) {
                            decoderTypes.add(type.toLowerCase());
                        }
                    }
                }
            }
            return decoderTypes;
        }

        private static String mimeOf(String codecs) {
            if (codecs == null) {
                return null;
            }
            String c = codecs.toLowerCase();
            if (c.startsWith("avc")) {
                return "video/avc";
            } else if (c.startsWith("hev") || c.startsWith("hvc")) {
                return "video/hevc";
            } else if (c.startsWith("vp09") || c.startsWith("vp9")) {
                return "video/x-vnd.on2.vp9";
            } else if (c.startsWith("av01")) {
                return "video/av01";
            }
            return null;
        }
    }

    /** Base64 of a JSON of the params that name the source, for the media item's extras. */
    public static String encodeInitParams(VdoInitParams params) {
        JSONObject o = new JSONObject();
        try {
            o.put("mediaId", params.mediaId);
            o.put("otp", params.otp);
            o.put("playbackInfo", params.playbackInfo);
            o.put("mediaUrl", params.mediaUrl);
            o.put("offline", params.offline);
        } catch (JSONException e) {
            return null;
        }
        return Base64.encodeToString(o.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
