/*
 * Immutable image source fixed at construction; the constructor checks nothing, so a null address
 * or zero sizes pass through.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * One image source of a template: its address and size in pixels.
 */
public class LPAVSImage {
    private String url;
    private int width;
    private int height;

    public LPAVSImage(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
