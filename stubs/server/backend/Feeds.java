package backend;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Part of the stand-in backend server (BackendServer): reads an RSS 2.0 file (DOM, with the
 * content:, media: and geo: namespaces) into the app's feed JSON, or into KML placemarks.
 */
final class Feeds {
    private static final String CSS = "body{font-family:sans-serif;margin:8px;color:#212121}"
            + "img{max-width:100%;height:auto}a{color:#0D47A1}";
    private static final Map<String, String> NS = new HashMap<>();
    static {
        NS.put("http://purl.org/rss/1.0/modules/content/", "content:");
        NS.put("http://search.yahoo.com/mrss/", "media:");
        NS.put("http://www.w3.org/2003/01/geo/wgs84_pos#", "geo:");
    }

    static JSONObject toJson(File rss, String search, JSONObject formdatas) throws Exception {
        Element channel = channel(rss);
        Map<String, Element> c = children(channel);
        JSONObject infos = new JSONObject().put("title", text(c, "title")).put("description", text(c, "description"))
                .put("header", "<h3>" + esc(text(c, "title")) + "</h3>").put("css", CSS);
        JSONArray items = new JSONArray();
        for (Map<String, Element> m : items(channel)) {
            String title = text(m, "title"), description = text(m, "description");
            if (!matches((title + "\n" + description).toLowerCase(), search, formdatas))
                continue;
            String encoded = text(m, "content:encoded");
            String type = attr(m, "enclosure", "type"), url = attr(m, "enclosure", "url");
            String content = !encoded.isEmpty() ? encoded
                    : type.startsWith("audio/") || type.startsWith("video/") ? url : "";
            String thumb = attr(m, "media:thumbnail", "url");
            if (thumb.isEmpty() && type.startsWith("image/"))
                thumb = url;
            items.put(new JSONObject().put("title", title).put("description", description).put("content", content)
                    .put("link", text(m, "link")).put("thumb", thumb).put("show", encoded.isEmpty() ? "link" : "content"));
        }
        return new JSONObject().put("infos", infos).put("items", items);
    }

    /** One Placemark per item with geo:lat and geo:long. */
    static String toKml(File rss) throws Exception {
        Element channel = channel(rss);
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>")
                .append(esc(text(children(channel), "title"))).append("</name>\n");
        for (Map<String, Element> m : items(channel)) {
            String lat = text(m, "geo:lat"), lng = text(m, "geo:long");
            if (!lat.isEmpty() && !lng.isEmpty())
                kml.append("<Placemark><name>").append(esc(text(m, "title"))).append("</name><description>")
                        .append(esc(text(m, "description"))).append("</description><Point><coordinates>")
                        .append(lng).append(',').append(lat).append(",0</coordinates></Point></Placemark>\n");
        }
        return kml.append("</Document></kml>\n").toString();
    }

    private static boolean matches(String text, String search, JSONObject formdatas) {
        if (search != null && !text.contains(search.toLowerCase()))
            return false;
        if (formdatas != null)
            for (Iterator<String> it = formdatas.keys(); it.hasNext(); ) {
                String value = formdatas.optString(it.next()).toLowerCase();
                if (!value.isEmpty() && !text.contains(value))
                    return false;
            }
        return true;
    }

    private static Element channel(File rss) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return (Element) f.newDocumentBuilder().parse(rss).getElementsByTagName("channel").item(0);
    }

    private static List<Map<String, Element>> items(Element channel) {
        List<Map<String, Element>> items = new ArrayList<>();
        for (Node n = channel.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && "item".equals(n.getLocalName()))
                items.add(children((Element) n));
        return items;
    }

    /** Child elements by name, prefixed with content:, media: or geo: for those namespaces; first one wins. */
    private static Map<String, Element> children(Element e) {
        Map<String, Element> m = new HashMap<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) {
                String ns = n.getNamespaceURI();
                String prefix = ns == null ? "" : NS.containsKey(ns) ? NS.get(ns) : ns + ":";
                if (!m.containsKey(prefix + n.getLocalName()))
                    m.put(prefix + n.getLocalName(), (Element) n);
            }
        return m;
    }

    private static String text(Map<String, Element> m, String key) {
        return m.containsKey(key) ? m.get(key).getTextContent().trim() : "";
    }

    private static String attr(Map<String, Element> m, String key, String name) {
        return m.containsKey(key) ? m.get(key).getAttribute(name) : "";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
