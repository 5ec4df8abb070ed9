/*
 * Loads the connector configuration from the configured resource, prepares each enabled query set
 * against its database, and reloads everything when the file changes. start runs load once and,
 * for a positive updateInterval, schedules run on one thread. run reloads only when the file's
 * modification time is later than configLastUpdate, calling terminate first to evict cached data
 * sources, metadata and schemas. load parses the file and records any failure in
 * configurationError; initialize then gets a data source per query set, applies Flyway migrations
 * from a folder beside the file, and pre-parses every operation's SQL, storing per-set failures in
 * querySetError by set name instead of throwing them.
 */
package com.obvefen.connectors.database.service;

import com.obvefen.connectors.database.configuration.ConfigurationDigester;
import com.obvefen.connectors.database.configuration.ConfigurationException;
import com.obvefen.connectors.database.configuration.Operation;
import com.obvefen.connectors.database.configuration.Query;
import com.obvefen.connectors.database.configuration.QuerySet;
import com.obvefen.connectors.database.util.DBUtil;
import com.obvefen.connectors.database.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;

import org.apache.commons.io.output.XmlStreamWriter;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.internal.dbsupport.DbSupport;
import org.flywaydb.core.internal.dbsupport.DbSupportFactory;
import org.flywaydb.core.internal.util.scanner.filesystem.FileSystemResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedWebappClassLoader;
import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;

@Service
@Configuration
public class ConfigurationService implements Runnable, ApplicationContextAware {

	/* Private Instance Data Members */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationService.class);

	/**
	 * Passed to ConfigurationDigester together with propertyResolver when the file is parsed.
	 */
	private ApplicationContext appContext;

	@Value("${obvefen.connectors.database.configuration}")
	private Resource configResource;

	/**
	 * Milliseconds between modification checks; 30000 when the property is absent, and zero or
	 * less turns auto-reloading off.
	 */
	@Value("${obvefen.connectors.database.configuration.updateInterval:30000}")
    private long updateInterval;

	@Autowired
	private DataSourceService dataSourceService;

	@Autowired
	private MetaDataService metaDataService;

	@Autowired
	private XMLSchemaService xmlSchemaService;
	
	@Autowired
    private SchemaValidatorService schemaValidatorService;

	@Autowired
	private PropertyResolver propertyResolver;
	
	@Autowired
	@Qualifier("configurationContext")
	private JAXBContext jaxbContext;

	/* For auto-reloading */
	private long configLastUpdate;

	/* The effective configuration */
    private com.obvefen.connectors.database.configuration.Configuration configuration = null;
    /**
     * Set when the file is missing or cannot be parsed, and cleared before each parse and by
     * terminate.
     */
    private ConfigurationException configurationError;

    /* Initialization errors specific to a QuerySet (Key: querySetName) */
    private Map<String, Exception> querySetError = new HashMap<String, Exception>();
    
    /* Support for Auto-Reloading of the configuration file */
    private ScheduledExecutorService executorService;
    private ScheduledFuture<?> scheduledFuture;

	/* Parameterless constructor - Hook for Spring Dependency Injection */
	public ConfigurationService() {
	}

	/* Constructor by dependency injection */
	public ConfigurationService(MetaDataService metaDataService, Resource configResource, long updateInterval) throws ConfigurationException {
		// Only these three fields are set here; the remaining collaborators are left to field
		// injection.
		this.metaDataService = metaDataService;
		this.configResource = configResource;
		this.updateInterval = updateInterval;
	}

	/* ApplicationContextAware implementation (for ${} property substitution) */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.appContext = applicationContext;
    }

    /* Implements post construct hook for Spring Bean */
    @PostConstruct
    public void start() throws ConfigurationException {

    	/* Load the configuration */
    	load();
        
        /* Automatically reload if update interval is provided */
        if (updateInterval > 0) {
	        // A single thread means reload runs never overlap each other.
	        executorService = Executors.newSingleThreadScheduledExecutor();
	        // The first check comes 10 ms after startup, and later ones every updateInterval ms.
	        // run catches IOException and ConfigurationException, so those do not cancel the
	        // periodic task.
	        scheduledFuture = executorService.scheduleAtFixedRate(this, 10, updateInterval, TimeUnit.MILLISECONDS);
        }
	}

    @PreDestroy
    public void stop() {
        /* If using AutoReloading operation */
        if (this.executorService != null) {
	        // Shut down first so that no further load is scheduled, then wait for a running one.
	        this.executorService.shutdown();
	        try {
	            // Waits at most 10 seconds for a reload in progress, then returns either way.
	            this.executorService.awaitTermination(10, TimeUnit.SECONDS);
	        } catch (InterruptedException e) {
	            LOGGER.error("Could not await termination of configuration load: shutting down loader thread");
	        }
        }
    }

	/* Bean Methods */
    public Resource getConfigFile() {
    	return configResource;
    }
	public boolean configExists() {
        // Checked on every call, so it reflects the file now, not what the last load saw.
        return configResource.exists();
    }

	/* Read only bean properties */
    public com.obvefen.connectors.database.configuration.Configuration getConfiguration() {
        return configuration;
    }
    
    public ConfigurationException getConfigurationError() {
        return configurationError;
    }

    public Exception getQuerySetError(QuerySet qs) {
        // Null when no error is recorded under that set name, for example after it initialized
        // successfully.
        return querySetError.get(qs.getName());
    }

    /* Concrete Methods */
    /* Reload configuration from file (is called in an executor thread in case this file is modified) */
    private void load() throws ConfigurationException {

        // A missing file clears the configuration and sets configLastUpdate to 0, so run reloads
        // as soon as the file appears with any positive modification time.
        if (!configResource.exists()) {
            this.configuration = null;
            configurationError = new ConfigurationException("Configuration file " + configResource + " doesn't exist");
            LOGGER.warn(configurationError.getMessage());
            this.configLastUpdate = 0;
            return;
        }
        
        try {
            configurationError = null;
			// The error is cleared first, so a successful parse leaves configurationError null.
			this.configuration = new ConfigurationDigester(propertyResolver, appContext).parseConfiguration(configResource);
		} catch (SAXException e) {
            this.configuration = null;
            configurationError = new ConfigurationException("Invalid configuration file " + configResource + ": " + e.toString(), e); 
		    if (LOGGER.isDebugEnabled()) {
		        LOGGER.warn(configurationError.getMessage(), configurationError);
	        } else {
	            LOGGER.warn(configurationError.getMessage());
	        }
		    terminate();
		} catch (Exception e) {
            this.configuration = null;
            configurationError = new ConfigurationException("Invalid configuration file " + configResource + ": " + e.getMessage(), e);
		    if (LOGGER.isDebugEnabled()) {
		        LOGGER.warn(configurationError.getMessage(), configurationError);
	        } else {
	            LOGGER.warn(configurationError.getMessage());
	        }
		    terminate();
		    return;
		} finally {
		    // Runs on success and on both failure paths, so a file that failed to parse is not
		    // retried by run until it is modified again.
		    this.configLastUpdate = (new Date()).getTime();
		}

        /* Set up services for configuration */
        initialize();
	}

	private com.obvefen.connectors.database.configuration.Configuration initialize() {
	    // load reaches this with a null configuration after a SAXException, and then nothing is
	    // initialized.
	    if (this.configuration == null) {
	        return null;
	    }
	    
        // Each enabled set is initialized on its own. An exception from one is logged and stored
        // under its name, and the loop goes on with the next.
        this.configuration.forEach(qs -> {
            if (!qs.isEnabled()) {
                LOGGER.warn("Skipping disabled querySet {} ...", qs.getId());
                // Inside the lambda, return only skips this set.
                return; //continue
            }
            // An empty set is still initialized, so its data source and migrations are still set
            // up.
            if (qs.getQueries().isEmpty()) {
                LOGGER.warn("No queries defined for querySet {}", qs.getId());
            }
            assert qs.getConfiguration() ==  this.configuration;
            try {
                initialize(qs);
                // Clears any error left from an earlier failed attempt for the same name.
                querySetError.remove(qs.getName());
            } catch (Exception e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.warn("Could not initialize querySet " + Utilities.name(qs), e);
                } else {
                    LOGGER.warn("Could not initialize querySet " + Utilities.name(qs) + ": " + e.getMessage());
                }
                LOGGER.warn("Disabling QuerySet {} ...", Utilities.name(qs));
                querySetError.put(qs.getName(), e);
            }
        });
        return this.configuration;
    }

	private DbSupport getDbSupport (Connection cn) 
    {
        try {
            // A FlywayException yields null, which makes initialize skip migration and go straight
            // to validation.
            return DbSupportFactory.createDbSupport (cn, true);
        } catch (FlywayException e) {
            return null;
        }
    }
	
    /*
     * For a QuerySet
     * 1. Migrate schema
     * 2. For each of its queries
     * 3.   Validate its statements
     */
    private void initialize(QuerySet qs) throws ConfigurationException, NamingException, SQLException, IOException {
        
        LOGGER.info("Initializing QuerySet {} ({} query elements) ...", qs.getId(), qs.getQueries().size());

        /* Check if the QuerySet name is valid */
        if (!isValidName(qs.getName())) {
            // Checked before any data source is created, so a badly named set never opens a
            // connection.
            throw new ConfigurationException("Invalid querySet name '" + qs.getId() +
                "': it must contain only letters, digits, underscores, dashes or dots");
        }

        /* Create a datasource for the QuerySet */
        final DataSource ds = dataSourceService.get(qs);
        // dataSourceService.get caches by set id, so after the first call this reuses the same
        // DataSource until terminate or unload evicts it.
        if (ds == null) {
            throw new ConfigurationException("No DataSource found for querySet " + Utilities.name(qs));
        }

        // Released in the finally block below even when migration or validation throws.
        final Connection cn = DataSourceUtils.getConnection(ds);
        DBUtil.logWarnings(LOGGER, cn, Utilities.name(qs));

        try {
            
            /* Get and log database info */
            DBUtil.logDatabaseInfo(LOGGER, cn.getMetaData());
            DBUtil.logDriverInfo(LOGGER, cn.getMetaData());

            /* Synchronize database with QuerySet */
            final DbSupport dbSupport = getDbSupport(cn);
            if (dbSupport != null) {
                // Migration runs before validation, so statements are pre-parsed against the
                // migrated schema.
                migrate(qs, dbSupport.getDbName(), ds);
            }

            /* Validate queries */
            validate(cn, qs);
        } finally {
            JdbcUtils.closeConnection(cn);
        }
    }

    /* 
     * Validate:
     * 1. Connection url supports PreparedStatement pre-parsing
     * 2. For all queries in a QuerySet, ensure that statements are compilable
     * Logs warnings, but it doesn't propagate SQLException to the caller
     */
    private void validate(final Connection cn, final QuerySet qs) throws ConfigurationException {

        /* Check for common configuration issues */
        validateConnectionUrl(cn);

        // Only picks check-mark symbols or plain OK/FAILED text for the log; it does not affect
        // results.
        boolean isUTF = Charset.defaultCharset().equals(Charset.forName("UTF8")) ||
            Charset.defaultCharset().equals(Charset.forName("UTF16"));
        
    	/* Validate the queries */
    	for (final Query q : qs.getQueries()) {
    	    // A false result is only logged, but a ConfigurationException from a bad query name
    	    // propagates and fails the whole set.
    	    if (validate(cn, qs, q)) {
                LOGGER.info("Validating query {} ... {}", q.getId(), isUTF ? "\u2713" : "OK");
    	    } else {
    	        LOGGER.info("Validating query {} ... {}", q.getId(), isUTF ? "\u2717" : "FAILED");
    	    }
        }
    }

    private void validateConnectionUrl(Connection cn) {
    	
    	try {
	        DatabaseMetaData metaData = cn.getMetaData();
	        if (cn == null || metaData == null || metaData.getURL() == null) {
	            return;
	        } 
	               
	        final DatabaseDriver dbDriver = DatabaseDriver.fromJdbcUrl(metaData.getURL());
	        if (dbDriver == DatabaseDriver.MYSQL) {
	            if (!metaData.getURL().contains("useServerPrepStmts=")) {
	                LOGGER.warn("NOTE: You can improve query statement validation by adding 'useServerPrepStmts=true' to the MySQL connection URL or by adding 'useServerPrepStmts=false' to silence this warning");
	            }
	        }
    	} catch (SQLException e) { 
    		// ignore
    	}
	}

	private boolean validate(final Connection cn, final QuerySet qs,
            final Query q) throws ConfigurationException {

        // Returns false, so the caller logs a disabled query as FAILED.
        if (!q.isEnabled()) {
            LOGGER.warn("Skipping disabled query {} ...", q.getId());
            return false;
        }
        
        if (StringUtils.isEmpty(q.getName())) {
            throw new ConfigurationException("Empty query name '" + q.getId());
        }
        if (!isValidName(q.getName())) {
            throw new ConfigurationException("Invalid query name '" + q.getId() +
                "': it must contain only letters, digits, underscores, dashes or dots");
        }
        // 'schema' passes the name pattern, so it is rejected separately.
        if ("schema".equals(q.getName())) {
            throw new ConfigurationException("Invalid query name '" + q.getId() + "': '" +
                "schema" + "' is a reserved word for query names");
        }

        if (q.getOperations().isEmpty()) {
            LOGGER.warn("No operations defined for query {}", q.getId());
        }

        boolean valid = true;
        for (final Operation op : q.getOperations()) {
            // &= does not short-circuit, so every operation is pre-parsed and logged even after
            // one fails; results true, false, true give false.
            valid &= validate(cn, qs, q, op);
        }
        return valid;
    }

    private boolean validate(Connection cn, final QuerySet qs,
            final Query q, Operation op) {
        
        // A null entry counts as valid.
        if (op == null) {
            return true;
        }
        if (!op.hasStatement()) {
            LOGGER.warn("{} statement not defined for query {}", op.getName(), Utilities.name(qs, q));
            return false;
        }

        try
        {
            /* Pre-parse the statement (create and destroy a Prepared statement). 
            Warnings are generated ONLY if 'useServerPrepStmts' option is used with the connection URL. */
            final PreparedStatement s = Utilities.createStatement(cn, -1, -1, op.getSql());
            try {
            	/* Ensures that no warnings are generated ONLY if 'useServerPrepStmts'
            	option is used with the connection URL. */
                return !DBUtil.logWarnings(LOGGER, s, op.getId());
            } finally {
                // Closed even when logging the warnings throws.
                JdbcUtils.closeStatement(s);
            }
        } catch (SQLException e) {
            /* The statement could not be prepared */
            LOGGER.warn("Invalid statement for operation {}: {}", op.getId(), e.getMessage());
            // The SQLException is turned into false, so one bad statement does not abort the query
            // set.
            return false;
        }
    }
    
    /*
     * Migrate schema for the specific database
     */
    private void migrate(final QuerySet qs, final String dbName, final DataSource dataSource) throws NamingException, SQLException, IOException {
        
        Flyway flyway = new Flyway();
        // Derives a folder beside the configuration file, named after the file without its
        // extension: queries.xml gives ./queries. If that folder is absent, no migration happens.
        final Resource configFolder = configResource.createRelative("./" + configResource.getFilename().replaceFirst(".[a-zA-Z0-9]+$", ""));
        if (!configFolder.exists()) {
            return;
        }

        /* Find the folder that matches the querySet name and the database name */
        final String location = querySetMigrationLocation(qs, dbName, configFolder);
        if (location == null) {
            return;
        }
        
        LOGGER.debug("Migration folder for querySet {}: {}", Utilities.name(qs), location);
        
        /* Migrate the database using the migration folder location */
        flyway.setLocations(location);
        flyway.setDataSource(dataSource);

        /* Inside embedded Tomcat, use the parent class loader */
        if (Thread.currentThread().getContextClassLoader() instanceof TomcatEmbeddedWebappClassLoader 
            && Thread.currentThread().getContextClassLoader().getParent() != null) {
            flyway.setClassLoader(Thread.currentThread().getContextClassLoader().getParent());
        }
        // A FlywayException is not caught here; it reaches the per-set catch in initialize and is
        // stored as that set's error.
        flyway.migrate();
    }
    
    private String querySetMigrationLocation(QuerySet qs, String dbName, Resource configFolder) throws IOException {
    
        // File and URL resources look for <folder>/<setName>/<dbName> as a directory and return it
        // with a filesystem: prefix. Classpath resources return the path with a classpath: prefix.
        // Any other resource type, or no match, gives null and no migration.
        if ((configFolder instanceof FileSystemResource) || (configFolder instanceof UrlResource)) {
            final File migrationFolder = new File(configFolder.getFile(), qs.getName() + "/" + dbName);
            if (migrationFolder.exists() && migrationFolder.isDirectory()) {
                return "filesystem:" + migrationFolder;
            }
        } else if (configFolder instanceof ClassPathResource) {
            final ClassPathResource migrationRs = new ClassPathResource(((ClassPathResource)configFolder).getPath() + "/" + qs.getName() + "/" + dbName);
            if (migrationRs.exists()) {
                return "classpath:" + migrationRs.getPath();
            }
        }
        
        return null;
    }

    /* Invoked by {@link java.util.concurrent.Executor} to potentially reload configuration if modified. */
    @Override
    public void run() {
    	try {
	        // exists() is checked first so a missing file is skipped on this tick. terminate runs
	        // before load so that caches built from the old configuration are evicted.
	        if (configResource.exists() && configResource.lastModified() > configLastUpdate) {
	            LOGGER.info("Reading configuration from: {}", configResource);
	            terminate();
	            load();
	        }
    	} catch (IOException | ConfigurationException e) {
    		LOGGER.warn("Could not load configuration file " + configResource, e);
		}
    }

    private void terminate() {
    	
        /* Nothing was loaded */
        if (configuration == null) {
            return;
        }

    	/* Clean up services prior to reloading the configuration */
        configuration.forEach(this::unload);
		dataSourceService.clear();
		metaDataService.clear();
		xmlSchemaService.clearAll();
        schemaValidatorService.clearAll();

    	/* Reset some state */
        configurationError = null;
    	// Reset so the next modification check treats the file as changed.
    	configLastUpdate = 0;
    }

    private void unload(final QuerySet qs) {
        dataSourceService.clear(qs);
        querySetError.remove(qs.getName());
    }

	/* Needs to start with a letter or underscore, followed by letters, digits, underscores, dashes or dots */
    private static final Pattern QUERY_NAME_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_\\-\\.]*");
    private boolean isValidName(String name) {
        // matches() requires the whole name to fit: orders.v2 and _tmp-1 pass, while 2orders and
        // "my query" fail.
        return QUERY_NAME_PATTERN.matcher(name).matches();
    }

    /*
     * Generate effective XML for the effective configuration used by the service expanding
     * all ${} property references.
     */
    public String getEffectiveConfiguration () throws ConfigurationException
    {
    	// Null when no configuration is loaded, for example after a parse failure.
    	if (getConfiguration () == null)
    	{
    		return null;
    	}
    	
    	try
    	{
	    	// Marshals the parsed object itself, so ${} references appear with the values resolved
	    	// during parsing.
	    	Marshaller marshaller = jaxbContext.createMarshaller();
	    	marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	    	
	    	/* Marshal the object in-memory, and then read it out as a String */
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream ();
	        // Written as UTF-8 and decoded with the same charset below; the two charsets must stay
	        // equal.
	        marshaller.marshal(getConfiguration(), new XmlStreamWriter(baos, "UTF-8"));
	        
	        return baos.toString ("UTF-8");
    	}
    	catch (PropertyException e)
    	{
    		throw new ConfigurationException ("Could not generate effective XML for the effective configuration", e);
    	}
    	catch (UnsupportedEncodingException e)
    	{
    		throw new ConfigurationException ("Could not generate effective XML for the effective configuration", e);
    	}
    	catch (JAXBException e)
    	{
    		throw new ConfigurationException ("Could not generate effective XML for the effective configuration", e);
    	}
    }
}
