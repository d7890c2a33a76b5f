package com.bea.wsrp.producer.wsee;

import com.bea.netuix.servlets.services.DomainPortInfoFactory;
import com.bea.netuix.servlets.util.DomainPortInfo;
import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.wsdl.UrlInfo;

import javax.servlet.ServletContext;
import javax.xml.namespace.QName;

import org.apache.beehive.netui.core.urltemplates.URLTemplate;

import weblogic.wsee.wsdl.WsdlFilter;

class ProducerWsdlFilter implements WsdlFilter
{
    private static final Debug debug = Debug.getInstance(ProducerWsdlFilter.class);
    private ServletContext servletContext = null;

    public ProducerWsdlFilter(ServletContext servletContext)
    {
        this.servletContext = servletContext;
    }

    public boolean isPortSupported(QName portName)
    {
        ProducerConfig producerConfig = ProducerConfig.getInstance();
        boolean isSupported = true;
        String localPart = portName.getLocalPart();

        // Each feature has a version 1 and a version 2 port name, so both local names are checked
        // in every branch.
        if (!producerConfig.getRequiresRegistration()
            && ("WSRPRegistrationService".equals(localPart) || "WSRP_v2_Registration_Service"
                .equals(localPart)))
        {
            isSupported = false;
        }
        else if (!producerConfig.getSupportsPortletManagement()
            && ("WSRPPortletManagementService".equals(localPart) || "WSRP_v2_PortletManagement_Service"
                .equals(localPart)))
        {
            isSupported = false;
        }
        else if (!producerConfig.getAcceptsMime()
            && !producerConfig.getOfferExtensions()
            && !"attachment".equals(producerConfig.getMarkupTransport().toString())
            && ("WLP_WSRP_Ext_Service".equals(localPart) || "WLP_WSRP_v2_Ext_Service"
                .equals(localPart)))
        {
            // Extension ports are dropped only when MIME is off, extensions are off and the markup
            // transport is not "attachment"; any one of these keeps them listed.
            isSupported = false;
        }

        if (debug.ON)
        {
            debug.out("Port  " + portName + " supported = " + isSupported);
        }
        
        return isSupported;
    }

    public boolean isMessagePartSupported(QName messageName, String partName)
    {
        ProducerConfig producerConfig = ProducerConfig.getInstance();
        boolean acceptsMime = producerConfig.getAcceptsMime();
        // Only the markup part of getMarkupResponse and the upload part of
        // performBlockingInteraction follow the MIME setting; every other part is kept.
        if ((messageName.getLocalPart().equals("getMarkupResponse")
            && partName.equals("markup")) || (messageName.getLocalPart().equals(
            "performBlockingInteraction")
            && partName.equals("upload")))
        {
            return acceptsMime;
        }

        return true;
    }

    public String rewritePortUrl(QName portName, String protocol, String host, String listenPort, String serviceUri,
        String origUrl)
    {
        UrlInfo urlInfo = ProducerConfig.getInstance().getWsdlTemplateMappings().get(portName.getLocalPart());
        
        if (urlInfo != null)
        {
            DomainPortInfo domainPortInfo =
                DomainPortInfoFactory.getDomainPortInfoFactory().createDomainPortInfo(servletContext, host);
            // The service URI is split at its second slash; for "/wsrp/producer" the index is 5,
            // giving contextPath "/wsrp" and urlPath "/producer".
            int index = serviceUri.indexOf("/", 1);
            String contextPath = serviceUri.substring(0, index);
            String urlPath = serviceUri.substring(index);

            URLTemplate urlTemplate = null;

            // A failure to build the template is swallowed, which leaves urlTemplate null and
            // leads to the URL built from the original protocol, host, port and URI.
            try
            {
                urlTemplate =
                    ProducerConfig.getInstance().getWsdlTemplate(urlInfo.getTemplate(), urlInfo.isSecure());
            }
            catch (Throwable t)
            {
                if (debug.ON)
                {
                    debug.out(t);
                }

                // Ignore any error. Use original value.
            }

            if (urlTemplate != null)
            {
                // A secure mapping fills the https scheme, the secure port and the https domain,
                // and a plain one fills http, the plain port and domain; the listenPort parameter
                // is overwritten with the chosen port.
                if (urlInfo.isSecure())
                {
                    urlTemplate.substitute("{url:scheme}", "https");
                    listenPort = Integer.toString(domainPortInfo.securePort);
                    urlTemplate.substitute("{url:securePort}", listenPort);
                    urlTemplate.substitute("{url:domain}", domainPortInfo.httpsDomain);
                }
                else
                {
                    urlTemplate.substitute("{url:scheme}", "http");
                    listenPort = Integer.toString(domainPortInfo.port);
                    urlTemplate.substitute("{url:port}", listenPort);
                    urlTemplate.substitute("{url:domain}", domainPortInfo.domain);
                }

                urlTemplate.substitute("{url:contextPath}", contextPath);
                urlTemplate.substitute("{url:path}", urlPath);

                return urlTemplate.format(true);
            }
            else
            {
                return getFixedUrl(protocol, host, listenPort, serviceUri);
            }

        }
        else
        {
            return getFixedUrl(protocol, host, listenPort, serviceUri);
        }
    }

    private String getFixedUrl(String protocol, String host, String listenPort, String serviceUri)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(protocol);
        sb.append("://");
        sb.append(host);
        sb.append(":");
        sb.append(listenPort);
        sb.append(serviceUri);

        return sb.toString();
    }
}
