/*
 * Maps dotted P3P attribute names to WSRP user profile item names. A static table of every
 * standard item, keyed by its lower-case form, is built once from the name, employer, postal,
 * telecom and online groups for both homeInfo and businessInfo. Conversion rewrites a name and
 * looks it up case-insensitively, while the membership test also requires the exact case.
 */
package com.bea.wsrp.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The WSRP standard user profile item names (e.g. "name/given", "homeInfo/online/email") and the
 * conversion from the dotted P3P attribute names portals use ("user.name.given").
 */
public final class P3PUtils
{
    // lower-case name -> WSRP name
    private static final Map<String, String> NAMES = new HashMap<String, String>();

    static
    {
        // Each loop expands one group; homeInfo, for example, gets seven postal items, twenty
        // telecom items (four devices times five fields) and two online items.
        for (String s : new String[] {"prefix", "given", "family", "middle", "suffix", "nickname"})
            add("name/" + s);
        add("bdate");
        add("gender");
        for (String s : new String[] {"employer", "department", "jobtitle"})
            add("employerInfo/" + s);
        for (String info : new String[] {"homeInfo", "businessInfo"})
        {
            for (String s : new String[] {"name", "street", "city", "stateprov", "postalcode", "country", "organization"})
                add(info + "/postal/" + s);
            for (String t : new String[] {"telephone", "fax", "mobile", "pager"})
            {
                for (String s : new String[] {"intcode", "loccode", "number", "ext", "comment"})
                    add(info + "/telecom/" + t + '/' + s);
            }
            add(info + "/online/email");
            add(info + "/online/uri");
        }
    }

    private P3PUtils()
    {
    }

    private static void add(String name)
    {
        // Lower-case keys are what let lookups ignore case.
        NAMES.put(name.toLowerCase(), name);
    }

    /**
     * The WSRP name of a P3P name ("user.home-info.online.email" gives "homeInfo/online/email");
     * a name that maps to no standard item is returned unchanged.
     */
    public static String convertToWsrpP3PName(String name)
    {
        // Names that are null or not under "user." are returned as they are.
        if (name == null || !name.startsWith("user."))
            return name;
        // Drops "user.", renames the two info segments and turns dots into slashes:
        // "user.home-info.online.email" becomes "homeInfo/online/email".
        String n = name.substring(5).replace("home-info", "homeInfo").replace("business-info", "businessInfo").replace('.', '/');
        if (n.equals("employer") || n.equals("department") || n.equals("jobtitle"))
            n = "employerInfo/" + n;
        String wsrpName = NAMES.get(n.toLowerCase());
        // The lookup ignores case, so "user.name.Given" gives "name/given"; a name with no match
        // is returned unchanged, "user." prefix and all.
        return wsrpName != null ? wsrpName : name;
    }

    /** True when the name is a WSRP standard user profile item. */
    public static boolean isP3PName(String name)
    {
        // Unlike the conversion, case must match exactly: "name/given" is true and "Name/Given"
        // false.
        return name != null && name.equals(NAMES.get(name.toLowerCase()));
    }
}
