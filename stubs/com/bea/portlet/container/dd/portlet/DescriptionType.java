// Stand-in for the portal framework's Java portlet descriptor description (host code, not part of this project).
package com.bea.portlet.container.dd.portlet;

/** A {@code <description xml:lang="..">} of a portlet deployment descriptor. */
public class DescriptionType
{
    private final String lang;
    private final String value;

    public DescriptionType(String lang, String value)
    {
        this.lang = lang;
        this.value = value;
    }

    public String getLang()
    {
        return lang;
    }

    public String getStringValue()
    {
        return value;
    }
}
