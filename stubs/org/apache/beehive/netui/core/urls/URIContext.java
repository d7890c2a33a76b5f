// Stand-in for the page-flow library's URI formatting options (unserved library, small working replacement).
package org.apache.beehive.netui.core.urls;

/** How a {@link MutableURI} is written: with {@code &amp;} or {@code &} between query parameters. */
public class URIContext
{
    private boolean useAmpEntity = true;

    public boolean useAmpEntity()
    {
        return useAmpEntity;
    }

    public void setUseAmpEntity(boolean useAmpEntity)
    {
        this.useAmpEntity = useAmpEntity;
    }
}
