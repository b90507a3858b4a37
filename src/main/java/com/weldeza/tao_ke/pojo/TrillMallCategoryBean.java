/*
 * Both fields start null and change only through the setters. The id is kept as text even though
 * its value is a number.
 */
package com.weldeza.tao_ke.pojo;

/**
 * A video category: its id, a number sent as a string, and its name.
 */
public class TrillMallCategoryBean {

    private String catId;
    private String catName;

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }
}
