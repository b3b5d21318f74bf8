// Stands in for ksoap2's SoapObject (org.ksoap2, served by no registry): an element with named children, in order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    String getNamespace() {
        return namespace;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    /** Adds the object as a child named and namespaced like the object itself. */
    public SoapObject addSoapObject(SoapObject soapObject) {
        PropertyInfo info = new PropertyInfo();
        info.setName(soapObject.getName());
        info.setNamespace(soapObject.getNamespace());
        info.setValue(soapObject);
        info.setType(SoapObject.class);
        return addProperty(info);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    /** Copies name, namespace, value and type of the child at index into propertyInfo. */
    public void getPropertyInfo(int index, PropertyInfo propertyInfo) {
        PropertyInfo info = properties.get(index);
        propertyInfo.name = info.name;
        propertyInfo.namespace = info.namespace;
        propertyInfo.value = info.value;
        propertyInfo.type = info.type;
    }

    /** Value of the first child with this name, or defaultThing when there is none. */
    public Object getPropertySafely(String name, Object defaultThing) {
        for (PropertyInfo info : properties) {
            if (name.equals(info.name)) {
                return info.value;
            }
        }
        return defaultThing;
    }
}
