// Stand-in for the MuPDF renderer (a plain reader: no PDF rendering).
package com.artifex.mupdfdemo;

/**
 * A rectangle on a page: fractions of the page until scale() turns it into px.
 */
public class LinkInfo {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public LinkInfo(float l, float t, float r, float b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    public void scale(float x, float y) {
        left *= x;
        right *= x;
        top *= y;
        bottom *= y;
    }
}
