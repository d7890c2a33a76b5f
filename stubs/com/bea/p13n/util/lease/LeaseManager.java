// Stand-in for the portal framework's lease manager (host code, not part of this project).
package com.bea.p13n.util.lease;

import java.util.HashMap;
import java.util.Map;

/** Hands out leases on names within this process: one valid holder per name at a time. */
public class LeaseManager
{
    private static final LeaseManager INSTANCE = new LeaseManager();

    private final Map<String, Lease> held = new HashMap<String, Lease>();

    public static LeaseManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns a valid lease when the name is free, else an invalid one. With {@code wait} true the
     * caller waits up to ten seconds for the name to come free.
     */
    public synchronized Lease obtainLease(String name, boolean wait) throws LeaseManagerUnavailable
    {
        long end = System.currentTimeMillis() + 10000;
        while (wait && held.containsKey(name) && System.currentTimeMillis() < end)
        {
            try
            {
                this.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new LeaseManagerUnavailable("Interrupted waiting for lease " + name);
            }
        }
        if (held.containsKey(name))
            return new Lease(name, false);
        Lease lease = new Lease(name, true);
        held.put(name, lease);
        return lease;
    }

    synchronized void release(Lease lease)
    {
        if (held.get(lease.getName()) == lease)
        {
            held.remove(lease.getName());
            notifyAll();
        }
    }
}
