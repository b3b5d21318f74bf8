// Stands in for ksoap2's PropertyInfo (org.ksoap2, served by no registry): name, namespace, value and type of one child.
package org.ksoap2.serialization;

public class PropertyInfo {

    String name;
    String namespace;
    Object value;
    Object type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
