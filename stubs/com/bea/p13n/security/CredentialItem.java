// Stand-in for the portal framework's stored credential (host code, not part of this project).
package com.bea.p13n.security;

/** A user name with its password. */
public class CredentialItem
{
    private final String remoteUser;
    private final char[] password;

    public CredentialItem(String remoteUser, char[] password)
    {
        this.remoteUser = remoteUser;
        this.password = password;
    }

    public String getRemoteUser()
    {
        return remoteUser;
    }

    /** The password. */
    public char[] getAttribute()
    {
        return password.clone();
    }
}
