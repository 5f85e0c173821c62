/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) VAST model: one VAST document parsed
 * (DOM): tracking URLs by event (b()), video clicks (d()), impression URLs (e()), error URLs (f()) and the
 * first media file that Android plays (mp4, 3gpp or webm).
 */
package o7.org.nexage.sourcekit.vast.model;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class VASTModel {
    private static final List<String> PLAYABLE = Arrays.asList("video/mp4", "video/3gpp", "video/webm");
    private final Map<TRACKING_EVENTS_TYPE, List<String>> trackings =
            new EnumMap<TRACKING_EVENTS_TYPE, List<String>>(TRACKING_EVENTS_TYPE.class);
    private final VideoClicks videoClicks = new VideoClicks();
    private final List<String> impressions;
    private final List<String> errors;
    private String mediaFileUrl;

    /** Parses VAST XML; an IOException when it is no XML. */
    public VASTModel(String xml) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException(e);
        }
        impressions = texts(doc, "Impression");
        errors = texts(doc, "Error");
        videoClicks.clickTracking.addAll(texts(doc, "ClickTracking"));
        List<String> clickThrough = texts(doc, "ClickThrough");
        videoClicks.a = clickThrough.isEmpty() ? null : clickThrough.get(0);
        NodeList tracking = doc.getElementsByTagName("Tracking");
        for (int i = 0; i < tracking.getLength(); i++) {
            Element e = (Element) tracking.item(i);
            for (TRACKING_EVENTS_TYPE type : TRACKING_EVENTS_TYPE.values()) {
                if (type.name().equals(e.getAttribute("event")) && !e.getTextContent().trim().isEmpty()) {
                    if (!trackings.containsKey(type)) {
                        trackings.put(type, new ArrayList<String>());
                    }
                    trackings.get(type).add(e.getTextContent().trim());
                }
            }
        }
        NodeList media = doc.getElementsByTagName("MediaFile");
        for (int i = 0; i < media.getLength() && mediaFileUrl == null; i++) {
            Element e = (Element) media.item(i);
            if (PLAYABLE.contains(e.getAttribute("type")) && !e.getTextContent().trim().isEmpty()) {
                mediaFileUrl = e.getTextContent().trim();
            }
        }
    }

    private static List<String> texts(Document doc, String tag) {
        List<String> texts = new ArrayList<String>();
        NodeList nodes = doc.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            String text = nodes.item(i).getTextContent().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }

    /** Tracking URLs by event; an event without any is absent. */
    public Map<TRACKING_EVENTS_TYPE, List<String>> b() {
        return trackings;
    }

    public VideoClicks d() {
        return videoClicks;
    }

    /** Impression URLs. */
    public List<String> e() {
        return impressions;
    }

    /** Error URLs. */
    public List<String> f() {
        return errors;
    }

    /** The media file to play, or null when none plays on Android. */
    public String getMediaFileUrl() {
        return mediaFileUrl;
    }
}
