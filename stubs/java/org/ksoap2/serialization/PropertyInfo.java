/*
 * Stands in for kSOAP2-android's org.ksoap2.serialization.PropertyInfo (not served by Maven Central).
 * Describes one parameter of a SOAP call: name, namespace, type, value.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    public static final Class<?> OBJECT_CLASS = Object.class;
    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;
    public static final Class<?> LONG_CLASS = Long.class;
    public static final Class<?> BOOLEAN_CLASS = Boolean.class;

    public static final int TRANSIENT = 1;
    public static final int MULTI_REF = 2;
    public static final int REF_ONLY = 4;

    public String name;

    public String namespace;

    public int flags;

    public Object type = OBJECT_CLASS;

    public Object value;

    public PropertyInfo elementType;

    public PropertyInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public PropertyInfo getElementType() {
        return elementType;
    }

    public void setElementType(PropertyInfo elementType) {
        this.elementType = elementType;
    }

    @Override
    public String toString() {
        // A property with no value prints as "name : null" here; kSOAP2's PropertyInfo prints
        // "(not set)" in place of a null value.
        return name + " : " + value;
    }
}
