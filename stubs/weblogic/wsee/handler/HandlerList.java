// Stand-in for the application server's per-port handler chain (host code, not part of this project).
package weblogic.wsee.handler;

import java.util.ArrayList;
import java.util.List;

import javax.xml.rpc.handler.HandlerInfo;

/**
 * The named, ordered handlers of a port. Requests pass them in order, responses in reverse.
 */
public class HandlerList
{
    private final List<String> names = new ArrayList<String>();
    private final List<HandlerInfo> infos = new ArrayList<HandlerInfo>();

    public boolean contains(String name)
    {
        return names.contains(name);
    }

    /** Removes the named handler; false if it was not there. */
    public boolean remove(String name)
    {
        int i = names.indexOf(name);
        if (i >= 0)
        {
            names.remove(i);
            infos.remove(i);
        }
        return i >= 0;
    }

    /** Appends a handler. */
    public void add(String name, HandlerInfo info) throws HandlerException
    {
        insert(name, names.size(), info);
    }

    /** Inserts a handler at index; names are unique. */
    public void insert(String name, int index, HandlerInfo info) throws HandlerException
    {
        if (names.contains(name))
        {
            throw new HandlerException("Handler " + name + " is already in the list");
        }
        if (index < 0 || index > names.size())
        {
            throw new HandlerException("No position " + index + " for handler " + name + " in a list of " + names.size());
        }
        names.add(index, name);
        infos.add(index, info);
    }

    /**
     * Inserts a handler right after the last handler named in after that is present, else right
     * before the first one named in before that is present, else at the end. Absent names are
     * ignored; if both apply and conflict, after wins.
     */
    public void lenientInsert(String name, HandlerInfo info, List<String> after, List<String> before)
            throws HandlerException
    {
        int lo = 0;
        int hi = names.size();
        for (String a : after)
        {
            lo = Math.max(lo, names.indexOf(a) + 1);
        }
        for (String b : before)
        {
            int i = names.indexOf(b);
            hi = i >= 0 ? Math.min(hi, i) : hi;
        }
        insert(name, lo > 0 ? lo : hi, info);
    }

    public int size()
    {
        return names.size();
    }

    public HandlerInfo getInfo(int index)
    {
        return infos.get(index);
    }
}
