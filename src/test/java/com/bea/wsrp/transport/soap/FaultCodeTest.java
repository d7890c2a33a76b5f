/*
 * Checks the fault codes SoapPart.setFault writes for a reason, a namespace and a throwable. Each
 * check builds a fresh message, sets the fault, confirms the body is a Fault and reads it back
 * through SAAJ. A WSRP exception in the WSRP namespace gives its own code, such as InvalidHandle.
 * Any other throwable gives OperationFailed. The plain value "Client" with no throwable becomes
 * the SOAP 1.1 envelope Client code.
 */
package com.bea.wsrp.transport.soap;

import static org.junit.Assert.assertEquals;

import com.bea.wsrp.faults.InvalidHandleException;
import com.bea.wsrp.transport.soap.saaj.SaajMessageImpl;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPFault;

import org.junit.Test;

/** Fault codes written by SoapPart.setFault. */
public class FaultCodeTest
{
    private static final String V1 = "urn:oasis:names:tc:wsrp:v1:types";

    private static SOAPFault fault(String ns, Throwable t) throws Exception
    {
        Message m = MessageFactory.getInstance().createSoapMessage();
        m.getSoapPart().setFault("failed", ns, t);
        assertEquals("Fault", m.getSoapPart().getBodyType().getLocalPart());
        // The cast means the factory must return its SAAJ-backed message implementation.
        return ((SaajMessageImpl) m).getSaajMessage().getSOAPBody().getFault();
    }

    @Test
    public void wsrpFaultCodeFromException() throws Exception
    {
        SOAPFault f = fault(V1, new InvalidHandleException("no such portlet"));
        assertEquals(new QName(V1, "InvalidHandle"), f.getFaultCodeAsQName());
        assertEquals("failed", f.getFaultString());
    }

    @Test
    public void otherThrowableIsOperationFailed() throws Exception
    {
        assertEquals(new QName(V1, "OperationFailed"), fault(V1, new IllegalStateException()).getFaultCodeAsQName());
    }

    @Test
    public void genericClientCode() throws Exception
    {
        assertEquals(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Client"),
                     fault("Client", null).getFaultCodeAsQName());
    }
}
