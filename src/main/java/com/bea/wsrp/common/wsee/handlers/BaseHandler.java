/*
 * Base for the handlers, turning a fault code, a message and a cause into a thrown
 * SOAPFaultException. The String overload qualifies a SOAP 1.1 code such as Client or Server and
 * delegates to the QName form, which adds a detail entry for codes outside the envelope namespace.
 */
package com.bea.wsrp.common.wsee.handlers;

import com.bea.p13n.util.debug.Debug;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;

/**
 * Base of the producer's JAX-RPC handlers; turns failures into SOAP faults.
 */
public abstract class BaseHandler extends GenericHandler
{
    private static final Debug debug = Debug.getInstance(BaseHandler.class);

    /**
     * Throws a SOAP fault with the code and message, caused by cause. A WSRP fault code (any code
     * outside the SOAP envelope namespace) is also sent as the fault's detail element.
     */
    protected void throwSoapFault(QName faultCode, String message, Throwable cause) throws SOAPFaultException
    {
        Detail detail = null;
        // Codes in the SOAP 1.1 envelope namespace get no detail; any other code is added as the
        // only detail entry.
        if (!SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE.equals(faultCode.getNamespaceURI()))
        {
            try
            {
                detail = SOAPFactory.newInstance().createDetail();
                detail.addDetailEntry(faultCode);
            }
            catch (SOAPException e)
            {
                // A failure to build the detail is only logged, and the fault is still thrown
                // without detail.
                debug.out(e);
            }
        }
        if (message == null)
            message = cause != null ? cause.toString() : faultCode.getLocalPart();
        SOAPFaultException fault = new SOAPFaultException(faultCode, message, null, detail);
        if (cause != null)
            fault.initCause(cause);
        throw fault;
    }

    /** Throws a SOAP fault with a SOAP 1.1 code, "Client" or "Server". */
    protected void throwSoapFault(String faultCode, String message, Throwable cause) throws SOAPFaultException
    {
        throwSoapFault(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, faultCode, "soapenv"), message, cause);
    }
}
