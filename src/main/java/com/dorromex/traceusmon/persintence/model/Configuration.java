/*
 * Holds the app's settings as a plain mutable bean. There are eighteen boolean switches and two
 * integer limits. Every field is read and written through its own getter and setter, and no setter
 * validates or links its value to another field. A fresh instance starts with every switch false
 * and both integers zero, so every feature counts as off until a caller sets it.
 */
package com.dorromex.traceusmon.persintence.model;

public class Configuration {
	/**
	 * Because this defaults to false, code that reads it before any setter is called sees multiple
	 * active routes as not allowed.
	 */
	private boolean allow_multiple_active_routes;
	private boolean phonecall_enabled;
	private boolean reverseCheckSendStopEnabled;
	private boolean absencesEnable;
	private boolean listingEnabled;
	private boolean routeChangeEnabled;
	private boolean auditMode;
	private boolean velocity_enabled;
	private boolean trackEmpty_enabled;
	private boolean face_enabled;
	private boolean nfc_enabled;
	private boolean delays_enabled;
	private boolean advanced_options_enabled;
	private boolean sendOneEnabled;
	private boolean pickup_enabled;
	private boolean survey_config;
	/**
	 * Stored exactly as given, with no range check. Zero or negative values pass through unchanged
	 * to whatever reads them.
	 */
	private int eventStopRadius;
	/**
	 * Like eventStopRadius, this is unvalidated. A value of zero is kept as zero rather than being
	 * treated as "no limit".
	 */
	private int eventStopMaxSpeed;
	private boolean auto_close_on_empty_travellers;
	private boolean qr_enabled;

	public boolean isPickup_enabled() {
		return pickup_enabled;
	}

	public void setPickup_enabled(boolean pickup_enabled) {
		this.pickup_enabled = pickup_enabled;
	}

	public boolean isSurvey_config() {
		return survey_config;
	}

	public void setSurvey_config(boolean survey_config) {
		this.survey_config = survey_config;
	}

	public int getEventStopRadius() {
		return eventStopRadius;
	}

	public void setEventStopRadius(int eventStopRadius) {
		this.eventStopRadius = eventStopRadius;
	}

	public int getEventStopMaxSpeed() {
		return eventStopMaxSpeed;
	}

	public void setEventStopMaxSpeed(int eventStopMaxSpeed) {
		this.eventStopMaxSpeed = eventStopMaxSpeed;
	}

	public boolean isSendOneEnabled() {
		return sendOneEnabled;
	}

	public void setSendOneEnabled(boolean sendOneEnabled) {
		this.sendOneEnabled = sendOneEnabled;
	}

	/**
	 * Sets nothing. All twenty fields keep their Java defaults until set one by one, so a partly
	 * filled Configuration mixes real values with false and 0.
	 */
	public Configuration() {}

	public boolean isAdvanced_options_enabled() { return advanced_options_enabled; }

	public void setAdvanced_options_enabled(boolean advanced_options_enabled) { this.advanced_options_enabled = advanced_options_enabled; }

	public boolean isDelays_enabled() {return delays_enabled;}

	public void setDelays_enabled(boolean delays_enabled) { this.delays_enabled = delays_enabled; }

	public boolean isTrackEmpty_enabled() { return trackEmpty_enabled; }

	public void setTrackEmpty_enabled(boolean trackEmpty_enabled) { this.trackEmpty_enabled = trackEmpty_enabled; }

	public boolean isNfc_enabled() { return nfc_enabled; }

	public boolean isFace_enabled() { return face_enabled; }

	public void setFace_enabled(boolean face_enabled) { this.face_enabled = face_enabled; }

	public void setNfc_enabled(boolean nfc_enabled) { this.nfc_enabled = nfc_enabled; }

	public boolean isQr_enabled() { return qr_enabled; }

	public void setQr_enabled(boolean qr_enabled) { this.qr_enabled = qr_enabled; }

	public boolean isAuditMode() {return auditMode;}

	public void setAuditMode(boolean auditMode) { this.auditMode = auditMode; }

	public boolean isVelocity_enabled() {return velocity_enabled;}

	public void setVelocity_enabled(boolean velocity_enabled) { this.velocity_enabled = velocity_enabled; }

	public boolean isRouteChangeEnabled() {return routeChangeEnabled;}

	public void setRouteChangeEnabled(boolean routeChangeEnabled) { this.routeChangeEnabled = routeChangeEnabled; }

	public boolean isAbsencesEnable() {return absencesEnable;}

	public void setAbsencesEnable(boolean absencesEnable) { this.absencesEnable = absencesEnable; }

	public boolean isListingEnabled() {return listingEnabled;}

	public void setListingEnabled(boolean listingEnabled) { this.listingEnabled = listingEnabled; }

	public boolean isAllow_multiple_active_routes() { return allow_multiple_active_routes; }

	/**
	 * Mixed naming styles, such as snake_case here and camelCase on routeChangeEnabled, are part
	 * of the public method names. Renaming either field or accessor changes the API that callers
	 * use.
	 */
	public void setAllow_multiple_active_routes(boolean allow_multiple_active_routes) {	this.allow_multiple_active_routes = allow_multiple_active_routes; }

	public boolean isPhonecall_enabled() {return phonecall_enabled;}

	public void setPhonecall_enabled(boolean phonecall_enabled) { this.phonecall_enabled = phonecall_enabled; }

	public boolean isReverseCheckSendStopEnabled() { return reverseCheckSendStopEnabled; }

	public void setReverseCheckSendStopEnabled(boolean reverseCheckSendStopEnabled) { this.reverseCheckSendStopEnabled = reverseCheckSendStopEnabled; }

	public boolean isAuto_close_on_empty_travellers() { return auto_close_on_empty_travellers; }

	public void setAuto_close_on_empty_travellers(boolean auto_close_on_empty_travellers) { this.auto_close_on_empty_travellers = auto_close_on_empty_travellers; }
}
