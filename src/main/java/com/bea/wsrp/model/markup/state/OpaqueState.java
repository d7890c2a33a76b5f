/*
 * Holds portlet parameters in one ordered map per mode and converts them to and from a URL-encoded
 * query string. parse fills the maps pair by pair and switches the current mode whenever it meets
 * the marker, and toOpaqueForm writes the maps back in stored order with a marker before each
 * named mode. A read for a mode checks that mode's map first and the mode-less map second, while
 * writes and removals touch only the given mode's map. All maps are created lazily by params, so
 * reading never adds an empty mode.
 */
package com.bea.wsrp.model.markup.state;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opaque state kept as parameters per mode. Its opaque form is a URL-encoded query string in which
 * a {@value #MODE} parameter starts the parameters of that mode; parameters before the first one
 * (e.g. a plain query string built by a URL rewriter) have no mode and are seen in every mode.
 */
public class OpaqueState implements IOpaqueState, Serializable
{
   private static final long serialVersionUID = 1L;

   /** Marker parameter naming the mode of the parameters that follow it. */
   public static final String MODE = "wsrp-mode";

   private static final String NO_MODE = "";

   /**
    * Maps each mode name, with the empty key standing for mode-less parameters, to its parameter
    * names and values. Both levels keep insertion order, so a round trip keeps the order:
    * "a=1&wsrp-mode=view&b=2" parses to {"": {a:[1]}, view: {b:[2]}} and is written back the same
    * way.
    */
   private LinkedHashMap<String, LinkedHashMap<String, List<String>>> modes =
      new LinkedHashMap<String, LinkedHashMap<String, List<String>>>();

   /**
    * Reads an opaque form (or a plain query string).
    *
    * @param form the text, may be null
    * @param encoding the URL encoding of names and values, UTF-8 if null
    */
   public static OpaqueState parse(String form, String encoding)
   {
      OpaqueState state = new OpaqueState();
      if (form == null)
         return state;
      String mode = NO_MODE;
      // Entity separators are turned into plain ones before splitting, so markup-escaped text
      // splits the same way. Empty segments, such as the one in "a=1&&b=2", are skipped.
      for (String pair : form.replace("&amp;", "&").split("&"))
      {
         if (pair.length() == 0)
            continue;
         int eq = pair.indexOf('=');
         String name = decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
         // A pair without '=' gets an empty value, and a repeated name adds another value to the
         // same list.
         String value = eq < 0 ? "" : decode(pair.substring(eq + 1), encoding);
         if (MODE.equals(name))
            mode = value;
         else
            state.params(mode, true).computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
      }
      return state;
   }

   public Iterator<String> iterator(String mode)
   {
      Set<String> names = new LinkedHashSet<String>();
      Map<String, List<String>> global = params(NO_MODE, false);
      if (global != null)
         names.addAll(global.keySet());
      Map<String, List<String>> own = params(mode, false);
      if (own != null)
         names.addAll(own.keySet());
      return names.iterator();
   }

   public List<String> getParameter(String mode, String name)
   {
      // The mode's own values shadow mode-less ones: with a=[1] without a mode and a=[2] in view,
      // view reads [2] and edit reads [1].
      Map<String, List<String>> own = params(mode, false);
      if (own != null && own.containsKey(name))
         return own.get(name);
      Map<String, List<String>> global = params(NO_MODE, false);
      if (global != null && global.containsKey(name))
         return global.get(name);
      return Collections.emptyList();
   }

   public void setParameters(String mode, String name, List<String> values)
   {
      if (values == null || values.isEmpty())
      {
         // Removal reaches only the given mode's map, so a mode-less parameter of the same name
         // stays visible in that mode.
         Map<String, List<String>> own = params(mode, false);
         if (own != null)
            own.remove(name);
      }
      else
         params(mode, true).put(name, new ArrayList<String>(values));
   }

   public String toOpaqueForm()
   {
      StringBuilder form = new StringBuilder();
      for (Map.Entry<String, LinkedHashMap<String, List<String>>> mode : modes.entrySet())
      {
         // A mode whose parameters were all removed writes nothing, not even its marker.
         if (mode.getValue().isEmpty())
            continue;
         if (!NO_MODE.equals(mode.getKey()))
            append(form, MODE, mode.getKey());
         for (Map.Entry<String, List<String>> param : mode.getValue().entrySet())
            for (String value : param.getValue())
               append(form, param.getKey(), value);
      }
      return form.toString();
   }

   public Object clone() throws CloneNotSupportedException
   {
      // super.clone would share the maps, so the copy gets its own maps and value lists.
      OpaqueState copy = (OpaqueState) super.clone();
      copy.modes = new LinkedHashMap<String, LinkedHashMap<String, List<String>>>();
      for (Map.Entry<String, LinkedHashMap<String, List<String>>> mode : modes.entrySet())
         for (Map.Entry<String, List<String>> param : mode.getValue().entrySet())
            copy.params(mode.getKey(), true).put(param.getKey(), new ArrayList<String>(param.getValue()));
      return copy;
   }

   public String toString()
   {
      return toOpaqueForm();
   }

   private LinkedHashMap<String, List<String>> params(String mode, boolean create)
   {
      // A null mode means the mode-less parameters. With create false, a missing mode gives null
      // and adds nothing.
      String key = mode == null ? NO_MODE : mode;
      LinkedHashMap<String, List<String>> params = modes.get(key);
      if (params == null && create)
      {
         params = new LinkedHashMap<String, List<String>>();
         modes.put(key, params);
      }
      return params;
   }

   private static void append(StringBuilder form, String name, String value)
   {
      if (form.length() > 0)
         form.append('&');
      try
      {
         form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
         throw new IllegalStateException(e);
      }
   }

   private static String decode(String text, String encoding)
   {
      try
      {
         // An invalid escape, such as the one in "100%", makes URLDecoder throw
         // IllegalArgumentException, which the last catch handles. An unknown encoding name fails
         // the whole parse instead.
         return URLDecoder.decode(text, encoding == null ? "UTF-8" : encoding);
      }
      catch (UnsupportedEncodingException e)
      {
         throw new IllegalArgumentException(e.getMessage(), e);
      }
      catch (IllegalArgumentException e)
      {
         // not URL-encoded after all: keep the text as it is
         return text;
      }
   }
}
