/*
 * Holds one filter option that may arrive with any of several id and name fields. getId and
 * getName return the first non-null field, and values set through setId and setName take
 * precedence. Equality, hashing and ordering all use the resolved id, and compareTo reads that id
 * as an integer.
 */
package com.evvifen.enterprise.course.course_list.filter;

import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;

@Keep
public class Category implements Serializable, Comparable<Category> {

    private static final long serialVersionUID = 1L;

    private String id;
    private String cate_id;
    private String cate_name;
    private String name;

    private String count;
    private String cateUrl;
    private String title;
    private ArrayList<Category> cates;

    // 依次取 firCateId、cate_id、id
    public String getId() {
        return firCateId != null ? firCateId : cate_id != null ? cate_id : id;
    }

    public String getCate_id() {
        return cate_id;
    }

    public void setCate_id(String cate_id) {
        this.cate_id = cate_id;
    }

    public String getCate_name() {
        return cate_name;
    }

    public void setCate_name(String cate_name) {
        this.cate_name = cate_name;
    }

    /**
     * Stores into firCateId rather than id, so a value set here wins over cate_id and id in getId.
     */
    public void setId(String id) {
        firCateId = id;
    }

    // 依次取 firCateName、title、cate_name、name
    public String getName() {
        return firCateName != null ? firCateName : title != null ? title : cate_name != null ? cate_name : name;
    }

    /**
     * Stores into firCateName, which getName checks before title, cate_name and name.
     */
    public void setName(String name) {
        firCateName = name;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getCateUrl() {
        return cateUrl;
    }

    public void setCateUrl(String cateUrl) {
        this.cateUrl = cateUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<Category> getChildList() {
        return cates;
    }

    public void setChildList(ArrayList<Category> childList) {
        this.cates = childList;
    }

    @Override
    public int compareTo(Category d) {
        // Compares resolved ids as numbers: "10" against "9" gives 1, although string order would
        // put "10" first. A null argument yields -1, and a non-numeric id throws
        // NumberFormatException.
        if (d != null) {
            if (Integer.parseInt(this.getId()) > Integer.parseInt(d.getId())) {
                return 1;
            } else if (Integer.parseInt(this.getId()) == Integer.parseInt(d.getId())) {
                return 0;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof  Category)
            return this.getId().equals(((Category) o).getId());
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same resolved id that equals compares, so equal categories share a hash; a
        // null id hashes to 0.
        String resolvedId = getId();
        return resolvedId != null ? resolvedId.hashCode() : 0;
    }

    private String firCateName;
    private String firCateId;

}
