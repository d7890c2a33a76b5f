package com.bea.wsrp.wsdl;

import java.io.IOException;

/**
 * A cache of parsed WSDL descriptions, looked up by the WSDL's URL.
 */
public interface WsdlPool
{
   /**
    * Returns the parsed WSDL found at wsdlUrl, parsing it on first use.
    *
    * @param wsdlUrl   the URL of the WSDL document
    * @param qualifier separates entries kept for the same URL (for example per consumer); "" for none
    */
   WsdlInfo getWsdlInfo(String wsdlUrl, String qualifier) throws IOException;
}
