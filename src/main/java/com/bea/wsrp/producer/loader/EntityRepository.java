/*
 * Stores descriptors of one kind under their handles and records which registry entries were
 * added, replaced or removed. Every method locks the repository. A sync consumer takes the
 * recorded changes with grabSyncBatch, which swaps in a fresh batch so that each change is handed
 * out once.
 */
package com.bea.wsrp.producer.loader;

import com.bea.wsrp.producer.descriptor.EntityDescriptor;
import com.bea.wsrp.registry.entries.RegistryEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The loaded descriptors of one kind, keyed by handle in load order, and the registry changes
 * since the last grabSyncBatch.
 */
public abstract class EntityRepository<D extends EntityDescriptor>
{
    private final Map<String, D> entries = new LinkedHashMap<String, D>();

    private SyncBatch syncBatch = new SyncBatch();

    public synchronized D find(String handle)
    {
        // LinkedHashMap would accept a null key, so null is turned away here and simply means not
        // found.
        return handle == null ? null : entries.get(handle);
    }

    /** The descriptor under this handle, else the one loaded from this path. */
    public synchronized D findByPath(String handleOrPath)
    {
        D found = find(handleOrPath);
        // A handle match wins. Otherwise the first descriptor in load order with an equal path is
        // kept, because found is only set while it is still null.
        for (D d : entries.values())
        {
            if (found == null && d.getPath() != null && d.getPath().equals(handleOrPath))
                found = d;
        }
        return found;
    }

    /**
     * Stores the descriptor under the handle. A new handle is recorded for the registry when it
     * changed since the previous run (an unchanged one is there already), a replaced one when
     * it changed.
     */
    public synchronized void publish(String handle, D descriptor, boolean changedSincePreviousRun)
    {
        // put replaces an old descriptor but keeps its place in load order.
        D old = entries.put(handle, descriptor);
        RegistryEntry entry = descriptor.getRegistryEntry();
        // A descriptor without a registry entry is stored but never recorded.
        if (entry != null && changedSincePreviousRun)
        {
            if (old == null)
                syncBatch.recordNew(entry);
            else
                syncBatch.recordChanged(entry);
        }
    }

    /** Removes the handle; null or unknown handles are ignored. */
    public synchronized void remove(String handle)
    {
        D old = handle == null ? null : entries.remove(handle);
        if (old != null && old.getRegistryEntry() != null)
            syncBatch.recordRemoved(old.getRegistryEntry());
    }

    /** A copy of the stored descriptors, in load order. */
    public synchronized List<D> getAll()
    {
        return new ArrayList<D>(entries.values());
    }

    /** Hands out the changes recorded so far and starts a new, empty batch. */
    public synchronized SyncBatch grabSyncBatch()
    {
        // Both steps run under the lock, so a change recorded at the same time lands in one batch
        // or the other and is not lost.
        SyncBatch batch = syncBatch;
        syncBatch = new SyncBatch();
        return batch;
    }
}
