/*
 * Spinner entry holding a display key, a value, and an image resource; img 0 means none.
 */
package com.mivenex.View;

public class SpinnerAdapterItem {
	public SpinnerAdapterItem(String pKey,String pVal){
		key = pKey;
		val = pVal;
	}
	public SpinnerAdapterItem(String pKey,String pVal,int pImg){
		key = pKey;
		val = pVal;
		img = pImg;
	}
	public String key;
	public String val;
	public int img;
}
