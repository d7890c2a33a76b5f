/*
 * Holds a URL template name paired with a secure flag; processTemplate reads only the template
 * name.
 */
package com.bea.wsrp.producer.wsdl;

public class UrlInfo

{
    private String template;
    private boolean isSecure;

    public UrlInfo(String template, boolean isSecure) {
        this.template = template;
        this.isSecure = isSecure;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public String getTemplate() {
        return template;
    }
}
