/*
 * Stands in for kSOAP2-android's org.ksoap2.SoapEnvelope (not served by Maven Central).
 * Holds the SOAP version, the outgoing body object, and the parsed incoming body and header.
 */
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.0 (SOAP 1.1 envelope namespace, same as VER11) */
    public static final int VER10 = 100;
    /** SOAP 1.1 */
    public static final int VER11 = 110;
    /** SOAP 1.2 */
    public static final int VER12 = 120;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String ENC2003 = "http://www.w3.org/2003/05/soap-encoding";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Body to send (a SoapObject) */
    public Object bodyOut;

    /** Parsed body of the answer (a SoapObject, or a SoapFault) */
    public Object bodyIn;

    /** Header elements of the answer */
    public org.w3c.dom.Element[] headerIn;

    public final int version;

    public final String env;

    public final String enc;

    public SoapEnvelope(int version) {
        this.version = version;
        if (version == VER12) {
            env = ENV2003;
            enc = ENC2003;
        } else {
            env = ENV;
            enc = ENC;
        }
    }
}
