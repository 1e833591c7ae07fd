/*
 * Holds one placemark's position, texts and icon url; every field is final except iconUrl, which
 * KmlHandler fills in after parsing from a referenced Style.
 */
package com.symevio.SymeVio.Other;

/**
 * One KML placemark as KmlHandler reads it; texts are null when missing.
 */
public class MarkerData {

	private final double lat, lng;
	private final String nome, descrizione;
	String iconUrl;

	/**
	 * Takes latitude before longitude, the reverse of KML's coordinate order.
	 */
	MarkerData(double lat, double lng, String nome, String descrizione, String iconUrl) {
		this.lat = lat;
		this.lng = lng;
		this.nome = nome;
		this.descrizione = descrizione;
		this.iconUrl = iconUrl;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getNome() {
		return nome;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public String getIconUrl() {
		return iconUrl;
	}
}
