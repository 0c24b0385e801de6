/*
 * Stand-in for the map SDK's place Category, with the global top-level categories.
 */
package com.here.android.mpa.search;

import java.util.ArrayList;
import java.util.List;

public class Category {

    public enum Global {
        ACCOMMODATION,
        ADMINISTRATIVE_AREAS_BUILDINGS,
        BUSINESS_SERVICES,
        EAT_DRINK,
        FACILITIES,
        GOING_OUT,
        LEISURE_OUTDOOR,
        NATURAL_GEOGRAPHICAL,
        SHOPPING,
        SIGHTS_MUSEUMS,
        TRANSPORT
    }

    private final Global global;
    private final String name;

    Category(Global global, String name) {
        this.global = global;
        this.name = name;
    }

    Global getGlobal() {
        return global;
    }

    public String getName() {
        return name;
    }

    /**
     * Always empty in this stub, unlike the SDK, which lists the category's subcategories.
     */
    public List<Category> getSubCategories() {
        return new ArrayList<Category>();
    }
}
