// Stand-in for the portal framework's file change listener (host code, not part of this project).
package com.bea.netuix.poller;

import com.bea.xml.XmlObject;

import java.util.List;

/** Told by {@link FilePoller} about new, changed and deleted files with one extension. */
public interface IFileChangeListener
{
    /** The extension of the files to watch, e.g. ".portlet". */
    String getExtension();

    /** True to leave the file at this path alone. */
    boolean excludeFile(String filePath);

    /** A file not seen before, parsed. */
    void onNewFile(XmlObject parsedFile, String filePath, boolean changedSincePreviousRun);

    /** All files found by the first poll, parsed, with their paths at the same index. */
    void onNewFiles(List<XmlObject> parsedFiles, List<String> filePaths, boolean changedSincePreviousRun);

    /** A file modified since the previous poll, parsed again. */
    void onChangedFile(XmlObject parsedFile, String filePath);

    /** A file that is gone. */
    void onDeletedFile(String filePath);

    /** Listeners with a higher priority are told first. */
    int getPriority();
}
