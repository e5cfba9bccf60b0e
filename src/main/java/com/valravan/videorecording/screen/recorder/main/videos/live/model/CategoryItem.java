/*
 * Holds one category's id, name, cover and sort order, and orders categories by sort order, so a
 * sorted list runs from the lowest order to the highest.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.model;

public class CategoryItem implements Comparable {
    private int id;
    private String name;
    private String cover;
    private int sortOrder;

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

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int order) {
        this.sortOrder = order;
    }

    @Override
    public int compareTo(Object another) {
        return compareSortOrder((CategoryItem) another);
    }

    public int compareSortOrder(CategoryItem another) {
        // Example: sort orders 2 and 5 give -3, which places the first item before the second;
        // equal orders give 0.
        return sortOrder - another.getSortOrder();
    }
}
