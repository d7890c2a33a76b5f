/*
 * Keeps PortletRepository in step with the .portlet files the poller reports. New, batched and
 * changed files all go through load, which asks the loader for a descriptor and publishes it under
 * its handle. filePathToHandleMap remembers which handle each file published, so a changed handle,
 * a disabled portlet or a deleted file can take the earlier entry out. The map's own lock also
 * covers the repository calls, so the map and the repository stay matched.
 */
package com.bea.wsrp.producer.loader;

import com.bea.netuix.poller.IFileChangeListener;
import com.bea.netuix.xbeans.netuix.AbstractPortletType;
import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.xml.XmlObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Watches the .portlet files: each one the loader turns into an enabled descriptor is published
 * under its portlet handle; a file that is deleted, or is no longer offered, takes its portlet out
 * of the repository.
 */
class DotPortletListener implements IFileChangeListener
{
    private static final Debug debug = Debug.getInstance(DotPortletListener.class);

    private final ServletContext servletContext;

    private final PortletLoader loader;

    /** File path to the handle its portlet was published under. */
    private final Map<String, String> filePathToHandleMap = new HashMap<String, String>();

    DotPortletListener(ServletContext servletContext, PortletLoader loader)
    {
        this.servletContext = servletContext;
        this.loader = loader;
    }

    public String getExtension()
    {
        return ".portlet";
    }

    public boolean excludeFile(String filePath)
    {
        return false;
    }

    public void onNewFile(XmlObject parsedFile, String filePath, boolean changedSincePreviousRun)
    {
        load(parsedFile, filePath, changedSincePreviousRun);
    }

    /**
     * The two lists are read by the same index, so they must have the same length and order.
     */
    public void onNewFiles(List<XmlObject> parsedFiles, List<String> filePaths, boolean changedSincePreviousRun)
    {
        for (int i = 0; i < parsedFiles.size(); i++)
        {
            load(parsedFiles.get(i), filePaths.get(i), changedSincePreviousRun);
        }
    }

    public void onChangedFile(XmlObject parsedFile, String filePath)
    {
        // A changed file is always reported as changed, so a replaced entry is recorded for the
        // registry.
        load(parsedFile, filePath, true);
    }

    public void onDeletedFile(String filePath)
    {
        synchronized (filePathToHandleMap)
        {
            // A path with no entry gives null, which PortletRepository's remove ignores.
            PortletRepository.getInstance().remove(filePathToHandleMap.remove(filePath));
        }
    }

    /** Fired before the page and book listeners, whose pages name portlets. */
    public int getPriority()
    {
        return 10;
    }

    private void load(XmlObject parsedFile, String filePath, boolean changed)
    {
        // The parsed object's class name is compared with the loader's handled types, so files of
        // other portlet kinds are skipped without touching the repository or the map.
        if (!Arrays.asList(loader.getHandledTypes()).contains(parsedFile.getClass().getName()))
        {
            if (debug.ON) debug.out("Not a handled portlet type: " + filePath);
            return;
        }
        // parsePortlet runs outside the lock, so a slow parse does not hold up deletes. A disabled
        // descriptor is treated like null and is neither published nor mapped.
        PortletDescriptor descriptor = loader.parsePortlet(filePath, (AbstractPortletType) parsedFile, servletContext);
        String handle = descriptor != null && descriptor.isEnabled() ? descriptor.getPortletHandle() : null;
        PortletRepository repository = PortletRepository.getInstance();
        synchronized (filePathToHandleMap)
        {
            // If a file first published as h1 is now read as h2, h1 is removed and h2 published.
            // If it is read again as h1, the old entry is not removed, so publish replaces it in
            // place. If it is disabled or no longer offered, handle is null, h1 is removed and the
            // file leaves the map.
            String old = filePathToHandleMap.remove(filePath);
            if (old != null && !old.equals(handle))
                repository.remove(old);
            if (handle != null)
            {
                repository.publish(handle, descriptor, changed);
                filePathToHandleMap.put(filePath, handle);
            }
        }
    }
}
