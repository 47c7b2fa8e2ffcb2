package util;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.json.JSONException;

import api.VideoApiClient;
import metadata.PlaybackMetadata;

/**
 * Finds a media's manifest URI through the API host.
 */
public final class UriResolver {
    private UriResolver() {
    }

    /**
     * The manifest URI that the host gives for the token with the media id, or for the media id
     * alone; null when the metadata names none.
     */
    public static Uri resolve(Context context, String mediaId, String playbackInfo, String token)
            throws IOException, JSONException {
        String metadata = token != null
                ? VideoApiClient.fetchMetadata("token", token, "mediaId", mediaId)
                : VideoApiClient.fetchMetadata("mediaId", mediaId, "playbackInfo", playbackInfo);
        String manifest = new PlaybackMetadata(metadata).getManifestUrl();
        return manifest == null ? null : Uri.parse(manifest);
    }
}
