// Stands in for ksoap2's SoapPrimitive (org.ksoap2, served by no registry): an element of the answer that holds only text.
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final Object value;

    SoapPrimitive(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
