package com.dorromex.traceusmon.persintence.model;

import java.util.List;

/**
 * An absence category: one route leg a student can be marked absent from. category_type true
 * means the back route, false the outward route.
 */
public class Categorias {

    private final String category_id;
    private final String category_name;
    private final boolean category_type;
    /**
     * The routes of the category. The parsers pass null.
     */
    private final List<RouteSimple> routes;

    public Categorias(String category_id, String category_name, boolean category_type, List<RouteSimple> routes) {
        this.category_id = category_id;
        this.category_name = category_name;
        this.category_type = category_type;
        this.routes = routes;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public boolean isCateogry_type() {
        return category_type;
    }
}
