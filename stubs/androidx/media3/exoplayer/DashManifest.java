// Stand-in for the media engine (a plain player that reads a small DASH manifest and decodes and renders nothing).
package androidx.media3.exoplayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/** A small DASH manifest: duration and one track group per AdaptationSet. */
final class DashManifest {
    private static final Pattern DURATION = Pattern.compile(
            "P(?:([\\d.]+)D)?(?:T(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?)?");

    final long durationMs;
    final List<X.Y_2> groups;

    private DashManifest(long durationMs, List<X.Y_2> groups) {
        this.durationMs = durationMs;
        this.groups = groups;
    }

    static DashManifest parse(byte[] data, String manifestUri) throws ManifestLoadException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // throws instead of printing
            Element mpd = builder.parse(new ByteArrayInputStream(data)).getDocumentElement();
            if (!"MPD".equals(localName(mpd))) {
                throw new ManifestLoadException(3002, "no MPD root", null);
            }
            // An absent duration fails the load here; the real parser takes it as unset, as for
            // live streams, and its duration format also allows years and months.
            long durationMs = parseDuration(mpd.getAttribute("mediaPresentationDuration"));
            String manifest = toUri(manifestUri);
            String base = resolve(manifest, null, mpd);
            List<X.Y_2> groups = new ArrayList<>();
            int index = 0;
            // The sets of all Periods go into one flat list with running indices; the real
            // manifest keeps each Period apart.
            for (Element period : children(mpd, "Period")) {
                String periodBase = resolve(manifest, base, period);
                for (Element set : children(period, "AdaptationSet")) {
                    groups.add(parseSet(set, index++, manifest, periodBase));
                }
            }
            return new DashManifest(durationMs, groups);
        } catch (ManifestLoadException e) {
            throw e;
        } catch (Exception e) {
            throw new ManifestLoadException(3002, "unparsable manifest", e);
        }
    }

    private static X.Y_2 parseSet(Element set, int index, String manifest, String parentBase) {
        String id = set.hasAttribute("id") ? set.getAttribute("id") : String.valueOf(index);
        String setMime = attr(set, "mimeType");
        List<Element> reps = children(set, "Representation");
        String typeHint = attr(set, "contentType");
        if (typeHint == null) {
            typeHint = setMime != null ? setMime : reps.isEmpty() ? null : attr(reps.get(0), "mimeType");
        }
        int type = trackType(typeHint);
        String lang = attr(set, "lang");
        String label = type == 3 ? lang : null;
        String setBase = resolve(manifest, parentBase, set);
        List<X.u_2> formats = new ArrayList<>();
        for (Element rep : reps) {
            String codecs = attr(rep, "codecs");
            // Only codecs falls back to the AdaptationSet; the real parser also inherits width and
            // height from it.
            formats.add(new X.u_2(label, intAttr(rep, "bandwidth"), lang,
                    codecs != null ? codecs : attr(set, "codecs"), intAttr(rep, "width"), intAttr(rep, "height"),
                    resolve(manifest, setBase, rep)));
        }
        return new X.Y_2(id, type, formats);
    }

    /** 2 video, 1 audio, 3 text, -1 unknown. */
    private static int trackType(String hint) {
        if (hint == null) {
            return -1;
        }
        if (hint.startsWith("video")) {
            return 2;
        }
        if (hint.startsWith("audio")) {
            return 1;
        }
        if (hint.startsWith("text")) {
            return 3;
        }
        return -1;
    }

    private static long parseDuration(String s) throws ManifestLoadException {
        Matcher m = DURATION.matcher(s == null ? "" : s.trim());
        if (s == null || s.trim().length() < 2 || !m.matches()) {
            throw new ManifestLoadException(3002, "no duration", null);
        }
        double seconds = 0;
        double[] unit = {86400, 3600, 60, 1};
        for (int i = 0; i < 4; i++) {
            if (m.group(i + 1) != null) {
                seconds += Double.parseDouble(m.group(i + 1)) * unit[i];
            }
        }
        return Math.round(seconds * 1000);
    }

    private static String toUri(String manifestUri) {
        return manifestUri.contains(":") && !manifestUri.startsWith("/")
                ? manifestUri : new File(manifestUri).toURI().toString();
    }

    /** The element's first BaseURL resolved against base or the manifest; base when it has none. */
    private static String resolve(String manifest, String base, Element e) {
        List<Element> urls = children(e, "BaseURL");
        if (urls.isEmpty()) {
            return base;
        }
        // Only the first BaseURL counts; the real parser keeps every one as an alternative.
        String url = urls.get(0).getTextContent().trim();
        return URI.create(base != null ? base : manifest).resolve(url).toString();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(localName((Element) n))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static String localName(Element e) {
        String name = e.getTagName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static int intAttr(Element e, String name) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : -1;
    }
}
