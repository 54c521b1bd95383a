/*
 * Stands in for kSOAP2-android's org.ksoap2.serialization.SoapPrimitive (not served by Maven Central).
 * A simple (text) value of an answer element; toString() gives the text.
 */
package org.ksoap2.serialization;

/**
 * Holds the text of one answer element and, with no equals of its own, compares by identity,
 * unlike kSOAP2's SoapPrimitive, which compares name, namespace and value.
 */
public class SoapPrimitive {

    private final String namespace;

    private final String name;

    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
