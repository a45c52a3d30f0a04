/*
 * Holds one request parameter as a mutable name and value pair; HttpUtils.buildParamList fills its
 * list with these, storing values already URL-encoded.
 */
package com.evvifen.enterprise.utils.http;

/**
 * 请求参数
 */
public class Param {
    private String name;
    private String value;
    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
