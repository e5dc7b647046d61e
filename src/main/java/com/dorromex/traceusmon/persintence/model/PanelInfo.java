/*
 * Describes one panel of display content as a mutable bean. It holds an id, a name, title and body
 * text, a link and an image URL, background and text colours, a cancelable flag and an app name.
 * It implements Serializable, so an instance can be written out whole with Java serialization, or
 * put in an Android Intent or Bundle.
 */
package com.dorromex.traceusmon.persintence.model;

import java.io.Serializable;

public class PanelInfo implements Serializable {
    private int id;
    private String name;
    private String panel_title;
    private String panel_text;
    /**
     * URLs are kept as raw strings and never checked or parsed here. A malformed or empty value
     * only surfaces where it is opened.
     */
    private String panel_url;
    private String panel_img_url;
    /**
     * Colours are stored as text exactly as received. Turning them into colour values, and
     * handling a bad string, is left to the code that reads them.
     */
    private String panel_background_color;
    private String panel_text_color;
    /**
     * Defaults to false after the no-arg constructor, so a panel whose flag is never set counts as
     * not cancelable.
     */
    private boolean panel_cancelable;
    private String app_name;

    /**
     * Leaves every string null, the id 0 and the flag false. Readers must cope with nulls for any
     * field a loader did not fill.
     */
    public PanelInfo() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPanel_title() {
        return panel_title;
    }

    public void setPanel_title(String panel_title) {
        this.panel_title = panel_title;
    }

    public String getPanel_text() {
        return panel_text;
    }

    public void setPanel_text(String panel_text) {
        this.panel_text = panel_text;
    }

    public String getPanel_url() {
        return panel_url;
    }

    public void setPanel_url(String panel_url) {
        this.panel_url = panel_url;
    }

    public String getPanel_img_url() {
        return panel_img_url;
    }

    public void setPanel_img_url(String panel_img_url) {
        this.panel_img_url = panel_img_url;
    }

    public String getPanel_background_color() {
        return panel_background_color;
    }

    public void setPanel_background_color(String panel_background_color) {
        this.panel_background_color = panel_background_color;
    }

    public String getPanel_text_color() {
        return panel_text_color;
    }

    public void setPanel_text_color(String panel_text_color) {
        this.panel_text_color = panel_text_color;
    }

    public boolean isPanel_cancelable() {
        return panel_cancelable;
    }

    public void setPanel_cancelable(boolean panel_cancelable) {
        this.panel_cancelable = panel_cancelable;
    }

    public String getApp_name() {
        return app_name;
    }
    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }


}
