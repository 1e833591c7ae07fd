/*
 * Declares the app's custom permission names as string constants, so code can refer to them
 * without repeating the literal values.
 */
package com.symevio.SymeVio;

public final class Manifest {
	/** Permissions */
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "com.brandapps958539.permission.C2D_MESSAGE";
		public static final java.lang.String MAPS_RECEIVE = "com.brandapps958539.permission.MAPS_RECEIVE";
		public static final java.lang.String UA_DATA = "com.brandapps958539.permission.UA_DATA";
	}
}
