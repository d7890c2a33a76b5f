// Stand-in for the portal framework's Java portlet descriptor user attribute (host code, not part of this project).
package com.bea.portlet.container.dd.portlet;

/** A {@code <user-attribute>} of a portlet deployment descriptor: its name and descriptions. */
public class UserAttributeType
{
    private final Name name;
    private final DescriptionType[] descriptions;

    public UserAttributeType(String name, DescriptionType... descriptions)
    {
        this.name = new Name(name);
        this.descriptions = descriptions;
    }

    public Name getName()
    {
        return name;
    }

    public DescriptionType[] getDescriptionArray()
    {
        return descriptions.clone();
    }

    /** The attribute's name element. */
    public static class Name
    {
        private final String value;

        Name(String value)
        {
            this.value = value;
        }

        public String getStringValue()
        {
            return value;
        }
    }
}
