/*
 * Holds two mutable strings; the no-argument constructor starts both as empty strings rather than
 * null.
 */
package com.torvora.android.object;

public class StringPairSet {

	private String _string1;
	private String _string2;
	
	public StringPairSet(){
		this._string1 = "";
		this._string2 = "";
	}
	
	/**
	 * Stores both arguments as given, so null values are kept.
	 */
	public StringPairSet(String string1, String string2){
		this._string1 = string1;
		this._string2 = string2;
	}
	
	public void setString1(String s){
		this._string1 = s;
	}
	
	public void setString2(String s){
		this._string2 = s;
	}
	
	public String getString1(){
		return this._string1;
	}
	
	public String getString2(){
		return this._string2;
	}
	
}
