// Stand-in for the portal framework's named lease (host code, not part of this project).
package com.bea.p13n.util.lease;

/** A claim on a name; valid when it was free when asked for, until released. */
public class Lease
{
    private final String name;
    private boolean valid;

    Lease(String name, boolean valid)
    {
        this.name = name;
        this.valid = valid;
    }

    public String getName()
    {
        return name;
    }

    public synchronized boolean isValid()
    {
        return valid;
    }

    /** Gives the name up, if this lease held it. */
    public synchronized void release()
    {
        if (valid)
            LeaseManager.getInstance().release(this);
        valid = false;
    }
}
