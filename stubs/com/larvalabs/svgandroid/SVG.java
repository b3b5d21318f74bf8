// Stands in for svg-android's SVG (com.larvalabs.svgandroid, served by no registry): the image rendered as a Picture.
package com.larvalabs.svgandroid;

import android.graphics.Picture;

public class SVG {

    private final Picture picture;

    SVG(Picture picture) {
        this.picture = picture;
    }

    public Picture getPicture() {
        return picture;
    }
}
