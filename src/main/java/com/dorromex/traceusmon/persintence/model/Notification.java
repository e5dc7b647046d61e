/*
 * Keeps a date, a text and a subtitle as immutable strings. They are fixed by the constructor, and
 * the date is never parsed.
 */
package com.dorromex.traceusmon.persintence.model;

public class Notification {
	private final String date;
	private final String text;
	private final String subtitle;
	
	public Notification(String date, String text, String subtitle) {
		this.date = date;
		this.text = text;
		this.subtitle = subtitle;
	}
	
	public String getDate() {
		return date;
	}

	public String getText() {
		return text;
	}

	public String getSubtitle() {
		return subtitle;
	}	
	
}
