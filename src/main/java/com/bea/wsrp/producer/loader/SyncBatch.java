/*
 * Collects registry changes from record calls made within this package and lets consumers drain
 * them by kind, oldest first. All three maps are guarded by the batch's own lock, so recording and
 * checking out may run on different threads.
 */
package com.bea.wsrp.producer.loader;

import com.bea.wsrp.registry.entries.RegistryEntry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry entries added, changed and removed in a repository since its last batch was
 * grabbed, keyed by handle. Later records for a handle replace earlier ones: an entry added and
 * then changed stays new, and an entry removed is no longer new or changed. The check-out methods
 * hand each entry out once.
 */
public class SyncBatch
{
    /**
     * Insertion order is kept, and a put on an existing handle keeps its place, so check-out
     * returns the earliest recorded handle with its latest entry.
     */
    private final Map<String, RegistryEntry> added = new LinkedHashMap<String, RegistryEntry>();
    private final Map<String, RegistryEntry> changed = new LinkedHashMap<String, RegistryEntry>();
    private final Map<String, RegistryEntry> removed = new LinkedHashMap<String, RegistryEntry>();

    synchronized void recordNew(RegistryEntry entry)
    {
        removed.remove(entry.getHandle());
        changed.remove(entry.getHandle());
        added.put(entry.getHandle(), entry);
    }

    synchronized void recordChanged(RegistryEntry entry)
    {
        (added.containsKey(entry.getHandle()) ? added : changed).put(entry.getHandle(), entry);
    }

    synchronized void recordRemoved(RegistryEntry entry)
    {
        added.remove(entry.getHandle());
        changed.remove(entry.getHandle());
        removed.put(entry.getHandle(), entry);
    }

    public synchronized int size()
    {
        // Counts the entries of all three kinds that have not yet been checked out.
        return added.size() + changed.size() + removed.size();
    }

    public synchronized boolean isNewPortlet(String handle)
    {
        return added.containsKey(handle);
    }

    public RegistryEntry checkoutNew()
    {
        return checkout(added);
    }

    public RegistryEntry checkoutModified()
    {
        return checkout(changed);
    }

    public RegistryEntry checkoutDeleted()
    {
        return checkout(removed);
    }

    /** Removes and returns the first entry of the map, or null when it is empty. */
    private synchronized RegistryEntry checkout(Map<String, RegistryEntry> entries)
    {
        // Removing through the values iterator also drops the handle key, so a later record of the
        // same handle starts fresh.
        Iterator<RegistryEntry> it = entries.values().iterator();
        if (!it.hasNext())
            return null;
        RegistryEntry entry = it.next();
        it.remove();
        return entry;
    }
}
