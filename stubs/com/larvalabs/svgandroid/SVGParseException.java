// Stands in for svg-android's SVGParseException (com.larvalabs.svgandroid, served by no registry): unreadable SVG text.
package com.larvalabs.svgandroid;

public class SVGParseException extends RuntimeException {

    SVGParseException(Throwable cause) {
        super(cause);
    }
}
