/*
 * Mutable data holder pairing a width and height with a URL.
 */
package com.mivanex.android.widget.StaggeredGridViewDemo;

public class Item {

	public int width;
	public int height;
	public String url;
	
}
