// Stand-in for the portal framework's configuration module lookup (host code, not part of this project).
package com.bea.p13n.descriptor.module;

import com.bea.p13n.util.debug.Debug;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Hands out configuration beans read from the web application: the bean for the producer's
 * registry settings is built from {@code /WEB-INF/wsrp-producer-registry.xml} by the bean class's
 * public {@code (org.w3c.dom.Element root)} constructor, with each {@code ${wsrp.http.port}} in the
 * file replaced by the server's listen port. Beans are kept per web application and read again
 * when the file changes.
 */
public class ConfigModuleFactory
{
    private static final Debug debug = Debug.getInstance(ConfigModuleFactory.class);

    /** The web-app file each bean is read from. */
    public static final String REGISTRY_CONFIG_FILE = "/WEB-INF/wsrp-producer-registry.xml";

    /** Returns the bean of the given class for a web application, or null when its file is missing or bad. */
    public static Object getDescriptorBean(ServletContext servletContext, Class<?> beanClass)
    {
        String key = ConfigModuleFactory.class.getName() + "." + beanClass.getName();
        String real = servletContext.getRealPath(REGISTRY_CONFIG_FILE);
        long modified = real == null ? 0 : new File(real).lastModified();
        synchronized (ConfigModuleFactory.class)
        {
            Object[] cached = (Object[]) servletContext.getAttribute(key);
            if (cached != null && ((Long) cached[0]).longValue() == modified)
                return cached[1];
            Object bean = read(servletContext, beanClass);
            servletContext.setAttribute(key, new Object[] {Long.valueOf(modified), bean});
            return bean;
        }
    }

    private static Object read(ServletContext servletContext, Class<?> beanClass)
    {
        try
        {
            InputStream in = servletContext.getResourceAsStream(REGISTRY_CONFIG_FILE);
            if (in == null)
                return null;
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("${wsrp.http.port}", System.getProperty("wsrp.http.port", "8080"));
                Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)))
                    .getDocumentElement();
                return beanClass.getConstructor(Element.class).newInstance(root);
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            debug.out("Cannot read " + REGISTRY_CONFIG_FILE, e);
            return null;
        }
    }
}
