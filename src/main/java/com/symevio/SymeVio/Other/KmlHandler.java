/*
 * A SAX handler that collects point placemarks from a KML document into MarkerData objects.
 * startElement resets the text buffer and sets the flags for Placemark, Point and IconStyle, and
 * characters gathers the text. endElement assigns the trimmed text to the current placemark or,
 * for an icon href outside a placemark, to the last Style id. Shared style references are resolved
 * only in getMarkerData, which must be called after parsing ends.
 */
package com.symevio.SymeVio.Other;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads KML Placemarks that have a Point: name, description, coordinates ("lng,lat[,alt]") and the
 * icon of an inline Style or of the Style its styleUrl ("#id") names, wherever that Style is.
 */
public class KmlHandler extends DefaultHandler {

	private final ArrayList<MarkerData> markers = new ArrayList<MarkerData>();
	/**
	 * One entry per marker, at the same index, holding its styleUrl or null.
	 */
	private final ArrayList<String> styleUrls = new ArrayList<String>();
	private final HashMap<String, String> styleIcons = new HashMap<String, String>();
	private final StringBuilder text = new StringBuilder();
	private boolean inPlacemark, inPoint, inIconStyle;
	private String styleId, name, description, coordinates, styleUrl, icon;

	public KmlHandler(Activity activity) {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Drops any namespace prefix: "kml:Placemark" becomes "Placemark", and a name without a
		// colon is kept whole.
		String tag = qName.substring(qName.indexOf(':') + 1);
		text.setLength(0);
		if (tag.equals("Placemark")) {
			inPlacemark = true;
			name = description = coordinates = styleUrl = icon = null;
		} else if (tag.equals("Point")) {
			inPoint = true;
		} else if (tag.equals("Style")) {
			styleId = attributes.getValue("id");
		} else if (tag.equals("IconStyle")) {
			inIconStyle = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String tag = qName.substring(qName.indexOf(':') + 1);
		String value = text.toString().trim();
		text.setLength(0);
		// Blank text counts as missing.
		if (value.length() == 0) value = null;
		if (tag.equals("IconStyle")) {
			inIconStyle = false;
		} else if (tag.equals("href") && inIconStyle && value != null) {
			if (inPlacemark) icon = value;
			else if (styleId != null) styleIcons.put(styleId, value);
		} else if (tag.equals("Point")) {
			inPoint = false;
		} else if (!inPlacemark) {
			return;
		} else if (tag.equals("name") && name == null) {
			name = value;
		} else if (tag.equals("description")) {
			description = value;
		} else if (tag.equals("styleUrl")) {
			styleUrl = value;
		} else if (tag.equals("coordinates") && inPoint && coordinates == null) {
			coordinates = value;
		} else if (tag.equals("Placemark")) {
			inPlacemark = false;
			// Coordinates come longitude first: "12.49,41.89,0" gives lat 41.89 and lng 12.49; a
			// placemark with fewer than two numbers, or with a bad number, is dropped.
			String[] c = coordinates == null ? null : coordinates.split(",");
			if (c != null && c.length >= 2) {
				try {
					markers.add(new MarkerData(Double.parseDouble(c[1].trim()), Double.parseDouble(c[0].trim()), name, description, icon));
					// Added only together with its marker, which keeps both lists aligned.
					styleUrls.add(styleUrl);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	public MarkerData[] getMarkerData() {
		for (int i = 0; i < markers.size(); i++) {
			String ref = styleUrls.get(i);
			// Only markers without an inline icon take one from the referenced Style; the lookup
			// runs after parsing, so a Style placed after the placemark still counts.
			if (markers.get(i).iconUrl == null && ref != null && ref.startsWith("#"))
				markers.get(i).iconUrl = styleIcons.get(ref.substring(1));
		}
		return markers.toArray(new MarkerData[markers.size()]);
	}
}
