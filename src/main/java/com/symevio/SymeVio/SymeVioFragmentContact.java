package com.symevio.SymeVio;

/**
 * Contact screen that relies entirely on the behavior inherited from SymeVioFragment.
 */
public class SymeVioFragmentContact extends SymeVioFragment {

}
