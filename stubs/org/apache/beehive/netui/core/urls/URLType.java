// Stand-in for the page-flow library's URL kinds (unserved library, small working replacement).
package org.apache.beehive.netui.core.urls;

/** The kind of a URL written into markup: an action or a resource. */
public enum URLType
{
    ACTION, RESOURCE
}
