/*
 * Shared helper for all producer tests: one server per JVM, started lazily by base(), serving a
 * writable copy of the web app under target/test-webapp. base copies src/main/webapp into WEBAPP
 * and sets the wsrp.webapp and wsrp.poll.interval system properties. It then starts Launcher on
 * port 0 and keeps the resulting URL. The other helpers call base() first, so the copy happens
 * before any test writes a file. write, config and defaultConfig change files of that copy, while
 * soap, post and get send requests and wrap each response in a Reply.
 */
package com.bea.wsrp.producer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import host.Launcher;

/**
 * Test helper: starts the producer once per test run, as the README's start command does, on a
 * copy of src/main/webapp (target/test-webapp) whose files a test may change, and talks to it.
 */
public final class ProducerServer
{
    public static final String V1 = "urn:oasis:names:tc:wsrp:v1:types";
    public static final String V2 = "urn:oasis:names:tc:wsrp:v2:types";
    public static final Path WEBAPP = Paths.get("target/test-webapp");
    /**
     * Null until the first base() call, and guarded by the class lock of the synchronized base.
     */
    private static String base;

    /** The base URL of the web app, e.g. http://127.0.0.1:PORT/wsrp */
    public static synchronized String base() throws Exception
    {
        // The copy replaces existing files but never deletes others, so extra files already in
        // target/test-webapp remain.
        if (base == null)
        {
            Path from = Paths.get("src/main/webapp");
            try (Stream<Path> files = Files.walk(from))
            {
                // Files.walk visits a directory before its contents, so each directory exists
                // before files are copied into it.
                for (Path f : (Iterable<Path>) files::iterator)
                {
                    Path to = WEBAPP.resolve(from.relativize(f).toString());
                    if (Files.isDirectory(f))
                        Files.createDirectories(to);
                    else
                        Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            System.setProperty("wsrp.webapp", WEBAPP.toString());
            // Both properties are set before Launcher.start, so they are in place when the server
            // starts.
            System.setProperty("wsrp.poll.interval", "500");
            // Port 0 lets the system pick a free port. The actual port is read back from the first
            // connector.
            int port = Launcher.start(0).getConnectors()[0].getLocalPort();
            base = "http://127.0.0.1:" + port + "/wsrp";
        }
        return base;
    }

    /** Writes a web-app file of the running copy, newer than the one before. */
    public static void write(String path, String content) throws Exception
    {
        // The server must start first, because its start copies the shipped files over WEBAPP and
        // would overwrite anything written earlier.
        base();
        File file = WEBAPP.resolve(path).toFile();
        long before = file.lastModified();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The modification time always moves at least 2 s past the previous one, even for two
        // writes in quick succession. For example, an old time of 10 000 ms and a current time of
        // 10 500 ms give 12 000 ms.
        file.setLastModified(Math.max(System.currentTimeMillis(), before + 2000));
    }

    /** Replaces the producer config's markup, registration and portlet-management attributes. */
    public static void config(String markup, String registration, String portletManagement) throws Exception
    {
        // Each argument is raw attribute text placed inside its element, so transport="binary"
        // gives <markup transport="binary"/>. An empty string leaves the element without
        // attributes.
        write("WEB-INF/wsrp-producer-config.xml",
              "<wsrp-producer-config xmlns=\"http://www.bea.com/servers/weblogic/wsrp-producer-config/9.0\"><service-config>"
              + "<service-description/><markup " + markup + "/><registration " + registration + "/>"
              + "<portlet-management " + portletManagement + "/></service-config>"
              + "<supported-locales><locale>en</locale></supported-locales></wsrp-producer-config>");
    }

    /** Puts the shipped producer config back. */
    public static void defaultConfig() throws Exception
    {
        write("WEB-INF/wsrp-producer-config.xml",
              new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/wsrp-producer-config.xml")), StandardCharsets.UTF_8));
    }

    /** POSTs a SOAP 1.1 envelope around body to the producer endpoint; returns the reply. */
    public static Reply soap(String body) throws Exception
    {
        return post("/producer", "text/xml; charset=utf-8", envelope("", body));
    }

    public static String envelope(String header, String body)
    {
        // The envelope declares the v1 and v2 prefixes, so bodies may use v1: and v2: without
        // declaring them.
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v1=\"" + V1
               + "\" xmlns:v2=\"" + V2 + "\"><soapenv:Header>" + header + "</soapenv:Header><soapenv:Body>" + body
               + "</soapenv:Body></soapenv:Envelope>";
    }

    public static Reply post(String path, String contentType, String content, String... headers) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (contentType != null)
            c.setRequestProperty("Content-Type", contentType);
        // headers are name, value pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        try (OutputStream out = c.getOutputStream())
        {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(c);
    }

    public static Reply get(String path) throws Exception
    {
        return new Reply((HttpURLConnection) new URL(base() + path).openConnection());
    }

    /** An HTTP reply: status, content type and body. */
    public static final class Reply
    {
        public final int status;
        public final String contentType;
        public final String body;

        Reply(HttpURLConnection c) throws IOException
        {
            // getResponseCode completes the exchange, so it is read before the body.
            status = c.getResponseCode();
            contentType = c.getContentType();
            // Statuses of 400 and above read the error stream, which may be null; the body is then
            // empty.
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null)
                in.transferTo(bytes);
            body = bytes.toString(StandardCharsets.UTF_8);
        }

        @Override
        public String toString()
        {
            return status + " " + body;
        }
    }
}
