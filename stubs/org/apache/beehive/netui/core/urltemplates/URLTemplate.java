// Stand-in for the page-flow library's URL template (unserved library, small working replacement).
package org.apache.beehive.netui.core.urltemplates;

import java.util.HashMap;
import java.util.Map;

/**
 * A URL with {@code {token}} placeholders such as {@code {url:domain}} or
 * {@code {wsrp-navigationalState}}. Values set with {@link #substitute} are put in by {@link #format}.
 */
public class URLTemplate
{
    private final String template;
    private final Map<String, String> values = new HashMap<String, String>();

    public URLTemplate(String template, String name)
    {
        this.template = template;
    }

    /** The template text, tokens unreplaced. */
    public String getTemplate()
    {
        return template;
    }

    /** Sets the value of a token, given with its braces, e.g. {@code "{url:port}"}. */
    public void substitute(String token, String value)
    {
        values.put(token, value == null ? "" : value);
    }

    public void substitute(String token, int value)
    {
        substitute(token, Integer.toString(value));
    }

    /** The URL with set tokens replaced and unset tokens removed. */
    public String format()
    {
        return format(true);
    }

    /** The URL with set tokens replaced; unset tokens removed or kept as they are. */
    public String format(boolean removeUnusedTokens)
    {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < template.length())
        {
            int open = template.indexOf('{', i);
            int close = open < 0 ? -1 : template.indexOf('}', open);
            if (close < 0)
            {
                sb.append(template, i, template.length());
                break;
            }
            sb.append(template, i, open);
            String token = template.substring(open, close + 1);
            String value = values.get(token);
            if (value != null)
                sb.append(value);
            else if (!removeUnusedTokens)
                sb.append(token);
            i = close + 1;
        }
        return sb.toString();
    }

    public String toString()
    {
        return format(false);
    }
}
