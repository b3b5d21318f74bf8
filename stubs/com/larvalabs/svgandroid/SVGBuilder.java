// Stands in for svg-android's SVGBuilder (com.larvalabs.svgandroid, served by no registry): hands the SVG text on to AndroidSVG.
package com.larvalabs.svgandroid;

public class SVGBuilder {

    private String data;

    public SVGBuilder readFromString(String svgData) {
        this.data = svgData;
        return this;
    }

    /** Parses the SVG text and renders it into a Picture; throws SVGParseException on bad input. */
    public SVG build() {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromString(data).renderToPicture());
        } catch (com.caverock.androidsvg.SVGParseException e) {
            throw new SVGParseException(e);
        }
    }
}
