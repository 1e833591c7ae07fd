/*
 * Parses an XML string with SAX while the object is being built, feeding events to a KmlHandler,
 * then hands out that handler's marker data. External entity features are switched off before
 * parsing, and any exception is logged, not thrown.
 */
package com.symevio.SymeVio.Other;

import android.app.Activity;
import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SaxXmlParser {
	
	private final static String LOG_TAG = "SaxXmlParser";
	/**
	 * Set only after the parser and reader are created; if that step throws, it stays null.
	 */
	private KmlHandler handler;
	
	public SaxXmlParser(String xmlToParse, Activity activity) {
		try {
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        // Do not resolve external entities from the parsed document
	        disableFeature(xr, "http://xml.org/sax/features/external-general-entities");
	        disableFeature(xr, "http://xml.org/sax/features/external-parameter-entities");
	        handler = new KmlHandler(activity);
	        xr.setContentHandler(handler);
	        InputSource is = new InputSource(new StringReader(xmlToParse));
	        // Parsing is synchronous, so the handler has received every event by the time this
	        // returns or throws.
	        xr.parse(is);
		}catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}
	}
	
	// Parsers that do not support the feature keep parsing as before
	private static void disableFeature(XMLReader reader, String feature) {
		try {
			reader.setFeature(feature, false);
		} catch (SAXException e) {
			Log.w(LOG_TAG, e.toString());
		}
	}
	
	/**
	 * Nothing is parsed here; it returns what the handler built during construction.
	 */
	public MarkerData[] getMarkerData(){
		return handler.getMarkerData();
	}
	
}
