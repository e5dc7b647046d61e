/*
 * Serializable holder for a logo, a toolbar logo and a main colour string. The constructor sets
 * only the logo and main colour, so logo_toolbar stays null until setLogo_toolbar is called.
 */
package com.dorromex.traceusmon.persintence.model;

import java.io.Serializable;

public class Style implements Serializable {


    private String logo;
    private String logo_toolbar;
    private String main_color;

    public Style (String logo, String main_color) {
        this.logo = logo;
        this.main_color = main_color;
    }

    public String getLogo_toolbar() {
        return logo_toolbar;
    }

    public void setLogo_toolbar(String logo_toolbar) {
        this.logo_toolbar = logo_toolbar;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getMain_color() {
        return main_color;
    }

    public void setMain_color(String main_color) {
        this.main_color = main_color;
    }
}
