// Stand-in for the host's UDDI v2 registry: jUDDI run in-process on an embedded Derby database (host code, not part of this project).
package host.registry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.PasswordAuthentication;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.FindQualifier;
import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;

import org.apache.juddi.registry.local.Registry;
import org.apache.ws.scout.registry.ConnectionFactoryImpl;

/**
 * The UDDI v2 registry the producer publishes to, run in this JVM: jUDDI on an embedded Derby
 * database created at start (in memory, or in a folder to keep it), with jUDDI's tables, one
 * publisher and the WSRP classification schemes seeded. JAXR clients reach it through Scout with
 * {@link RegistryTransport} as {@code scout.proxy.transportClass}; HTTP clients through
 * {@link UddiServlet}. jUDDI accepts any password for a known publisher.
 */
public final class RegistryHost
{
    /** The publisher (UDDI user name) the producer publishes as. */
    public static final String PUBLISHER = "wsrp";

    /** The tModels the producer classifies with, looked up by name: name and description. */
    private static final String[][] SCHEMES = {
        {"uddi:oasis-open.org:wsrp:service_type", "WSRP service type: Producer, Portlet, Page or Book"},
        {"uddi:oasis-open.org:wsrp:producer_reference", "Service key of the WSRP producer an entry belongs to"},
        {"uddi:oasis-open.org:wsrp:v1", "Keywords of a WSRP v1 producer"},
        {"uddi:oasis-open.org:wsrp:portlet_handle", "Handle of a portlet offered by a WSRP producer"},
        {"uddi:wsrp-producer:page_handle", "Handle of a page offered by a WSRP producer"},
        {"uddi:wsrp-producer:book_handle", "Handle of a book offered by a WSRP producer"}};

    private static boolean started;

    /** Starts the registry with its database in the folder named by system property wsrp.registry.dir, else in memory. */
    public static void start() throws Exception
    {
        String dir = System.getProperty("wsrp.registry.dir");
        start(dir == null || dir.length() == 0 ? null : new File(dir));
    }

    /**
     * Starts the registry once per JVM: database in dir (kept between runs), or in memory when
     * dir is null; later calls return at once.
     */
    public static synchronized void start(File dir) throws Exception
    {
        if (started)
            return;
        File home = dir != null ? dir : new File(System.getProperty("java.io.tmpdir"));
        home.mkdirs();
        if (System.getProperty("derby.stream.error.file") == null)
            System.setProperty("derby.stream.error.file", new File(home, "uddi-derby.log").getPath());
        String url = "jdbc:derby:" + (dir == null ? "memory:wsrp-uddi" : new File(dir, "uddi-db").getAbsolutePath())
            + ";create=true";

        Properties config = new Properties();
        config.setProperty("juddi.operatorName", "wsrp-host");
        config.setProperty("juddi.isUseDataSource", "false");
        config.setProperty("juddi.jdbcDriver", "org.apache.derby.jdbc.EmbeddedDriver");
        config.setProperty("juddi.jdbcUrl", url);
        config.setProperty("juddi.jdbcUsername", "juddi");
        config.setProperty("juddi.jdbcPassword", "juddi");
        config.setProperty("juddi.isCreateDatabase", "true");
        config.setProperty("juddi.databaseExistsSql", "select * from ${prefix}BUSINESS_ENTITY");
        config.setProperty("juddi.sqlFiles", "juddi-sql/derby/create_database.sql");
        config.setProperty("juddi.tablePrefix", "");
        config.setProperty("juddi.maxRowsLimit", "1000");
        config.setProperty("juddi.maxNameElementsAllowed", "20");
        File file = File.createTempFile("juddi", ".properties", home);
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        try
        {
            config.store(out, "jUDDI settings written by RegistryHost");
        }
        finally
        {
            out.close();
        }
        // jUDDI's in-process registry reads this file when first used, and creates its tables.
        System.setProperty("juddi.propertiesFile", file.getAbsolutePath());
        if (!Registry.getRegistry().isAvailable())
            throw new IllegalStateException("The jUDDI registry did not start on " + url);

        Connection db = DriverManager.getConnection(url, "juddi", "juddi");
        try
        {
            db.createStatement().executeUpdate("INSERT INTO PUBLISHER (PUBLISHER_ID, PUBLISHER_NAME, IS_ADMIN,"
                + " IS_ENABLED, MAX_BUSINESSES, MAX_SERVICES_PER_BUSINESS, MAX_BINDINGS_PER_SERVICE, MAX_TMODELS)"
                + " VALUES ('" + PUBLISHER + "', 'WSRP producer', 'true', 'true', 100, 100000, 100, 1000)");
        }
        catch (SQLException e)
        {
            if (!"23505".equals(e.getSQLState())) // already there in a kept database
                throw e;
        }
        finally
        {
            db.close();
        }
        started = true; // the seeding below goes through RegistryTransport, which calls start()
        try
        {
            seedSchemes();
        }
        catch (JAXRException e)
        {
            started = false;
            throw e;
        }
    }

    /** Saves, as the publisher, each WSRP classification scheme the registry does not have yet. */
    private static void seedSchemes() throws JAXRException
    {
        Properties properties = new Properties();
        properties.setProperty("javax.xml.registry.queryManagerURL", "http://127.0.0.1/uddi/inquiry");
        properties.setProperty("javax.xml.registry.lifeCycleManagerURL", "http://127.0.0.1/uddi/publish");
        properties.setProperty("javax.xml.registry.security.authenticationMethod", "UDDI_GET_AUTHTOKEN");
        properties.setProperty("scout.proxy.transportClass", RegistryTransport.class.getName());
        ConnectionFactoryImpl factory = new ConnectionFactoryImpl();
        factory.setProperties(properties);
        javax.xml.registry.Connection connection = factory.createConnection();
        try
        {
            connection.setCredentials(Collections.singleton(
                new PasswordAuthentication(PUBLISHER, PUBLISHER.toCharArray())));
            RegistryService service = connection.getRegistryService();
            BusinessQueryManager query = service.getBusinessQueryManager();
            BusinessLifeCycleManager lifeCycle = service.getBusinessLifeCycleManager();
            Collection<String> exact = Arrays.asList(FindQualifier.EXACT_NAME_MATCH, FindQualifier.CASE_SENSITIVE_MATCH);
            for (String[] scheme : SCHEMES)
            {
                if (query.findClassificationSchemeByName(exact, scheme[0]) != null)
                    continue;
                BulkResponse response = lifeCycle.saveClassificationSchemes(
                    Collections.singleton(lifeCycle.createClassificationScheme(scheme[0], scheme[1])));
                if (response.getExceptions() != null && !response.getExceptions().isEmpty())
                    throw (JAXRException) response.getExceptions().iterator().next();
            }
        }
        finally
        {
            connection.close();
        }
    }
}
