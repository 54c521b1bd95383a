/*
 * Stands in for kSOAP2-android's org.ksoap2.HeaderProperty (not served by Maven Central).
 * Only the members the project calls: a HTTP header name/value pair.
 */
package org.ksoap2;

public class HeaderProperty {

    private String key;

    private String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return key + ": " + value;
    }
}
