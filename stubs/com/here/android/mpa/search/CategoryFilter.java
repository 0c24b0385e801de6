/*
 * Stand-in for the map SDK's CategoryFilter: the categories an explore request looks in.
 */
package com.here.android.mpa.search;

import java.util.EnumSet;

public class CategoryFilter {

    private final EnumSet<Category.Global> categories = EnumSet.noneOf(Category.Global.class);

    public CategoryFilter add(Category.Global category) {
        categories.add(category);
        return this;
    }

    boolean accepts(Category category) {
        return categories.contains(category.getGlobal());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CategoryFilter && ((CategoryFilter) o).categories.equals(categories);
    }

    @Override
    public int hashCode() {
        return categories.hashCode();
    }

    @Override
    public String toString() {
        return categories.toString();
    }
}
