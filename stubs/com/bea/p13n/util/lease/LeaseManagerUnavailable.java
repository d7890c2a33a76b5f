// Stand-in for the portal framework's lease error (host code, not part of this project).
package com.bea.p13n.util.lease;

/** Thrown when no lease manager can be reached. */
public class LeaseManagerUnavailable extends Exception
{
    public LeaseManagerUnavailable(String message)
    {
        super(message);
    }
}
