package com.vv.nepalisong.model;

import java.io.Serializable;

/**
 * One video as the server sends it. It is Serializable because it travels in an Intent extra.
 */
public class Video implements Serializable {
    private String videoCode;
    private String title;
    private String description;

    public String getVideoCode() {
        return videoCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
