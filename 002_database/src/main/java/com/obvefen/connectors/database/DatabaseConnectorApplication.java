/*
 * Spring Boot entry point and bean configuration for the connector. It starts either from main or
 * as a servlet initializer, runs an embedded Tomcat with JNDI naming enabled, and routes every
 * path to a Restlet ServerServlet. That servlet creates the DatabaseConnectorServlet application
 * and fills it from the Spring context captured in setApplicationContext, so the context must be
 * set before the first request creates the application. The file also supplies the primary
 * QuerySetDataSource, the cache manager, filters, listeners, hardened XML parser and schema
 * factories, and the JAXB context for Configuration.
 */
package com.obvefen.connectors.database;

import com.obvefen.connectors.database.cache.QueryResourceCacheManager;
import com.obvefen.connectors.database.configuration.Configuration;
import com.obvefen.connectors.database.service.QuerySetDataSource;
import com.obvefen.connectors.database.util.VersionHeaderFilter;
import com.noelios.restlet.ext.servlet.ServerServlet;

import java.io.OutputStream;

import javax.sql.DataSource;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.SchemaFactory;

import net.sf.ehcache.constructs.web.ShutdownListener;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.output.NullOutputStream;
import org.restlet.Application;
import org.restlet.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.Banner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.boot.web.support.SpringBootServletInitializer;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

@EnableCaching
@SpringBootApplication
public class DatabaseConnectorApplication extends SpringBootServletInitializer  implements ApplicationContextAware {

	/**
	 * Applies the same configure step used for servlet deployment, so both launch paths share the
	 * initializer, the banner mode and the config name.
	 */
	public static void main(String[] args) {
		new DatabaseConnectorApplication().
		configure(new SpringApplicationBuilder()).build()
		.run(args);
	}
	
	public static class NamingTomcatEmbeddedServletContainerFactory extends TomcatEmbeddedServletContainerFactory {

	    public NamingTomcatEmbeddedServletContainerFactory() {
	    }

	    /**
	     * Naming must be enabled before the superclass builds the container around this Tomcat.
	     */
	    @Override
	    protected TomcatEmbeddedServletContainer getTomcatEmbeddedServletContainer(final Tomcat tomcat) {
	        //important, enable otherwise you get NamingException for JNDI
	        tomcat.enableNaming();
	        return super.getTomcatEmbeddedServletContainer(tomcat);
	    }
	}
	
	/**
	 * With spring.config.name set to dbconnector, Spring Boot reads dbconnector property files
	 * instead of application ones.
	 */
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application
            	.initializers(new DatabaseConnectorInitializer())
            	.bannerMode(Banner.Mode.CONSOLE)
                .sources(DatabaseConnectorApplication.class)
        		.properties("spring.config.name:dbconnector");
    }
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConnectorApplication.class); 
 
	/**
	 * Set by Spring through ApplicationContextAware; read only later, when the Restlet application
	 * is created.
	 */
	private ApplicationContext appContext;
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.appContext = applicationContext;		
	}
	
	/**
	 * Shared sink that discards every byte written to it.
	 */
	public static final OutputStream NULL_OUTPUT_STREAM = NullOutputStream.NULL_OUTPUT_STREAM;

	@Bean
	public TomcatEmbeddedServletContainerFactory tomcatFactory() {
	    return new NamingTomcatEmbeddedServletContainerFactory();
	}

	@Bean
	public DatabaseConnectorServlet restletApplication() {
	    return new DatabaseConnectorServlet();
	}

	@Bean
	public ServerServlet dispatcherServlet(final DatabaseConnectorServlet application) {
	    return new ServerServlet() {

	    	@Override
	        public Application createApplication(Context context) {
	    		// The cast requires the superclass to create a DatabaseConnectorServlet.
	    		DatabaseConnectorServlet application = (DatabaseConnectorServlet) super.createApplication(context);
	    		// Restlet creates this application rather than Spring, so the context is passed in
	    		// and its fields are autowired by hand.
	    		application.setApplicationContext(appContext);
	    		appContext.getAutowireCapableBeanFactory().autowireBean(application);              
	            return application;
	        }
	    };
	}

	@Bean
	public ServletRegistrationBean serverServletRegistration(ServerServlet serverServlet) {
	    ServletRegistrationBean registration = new ServletRegistrationBean(serverServlet, "/*");
	    registration.setName("dispatcherServlet");
	    return registration;
	}
	
	/**
	 * Marked primary so it is the one injected wherever a single DataSource is required and
	 * several exist.
	 */
	@Bean
	@Primary
	public DataSource querySetDataSource() {
		return new QuerySetDataSource();
	}	

	@Bean
	public DatabaseConnectorContextListener databaseConnectorContextListener() {
		return new DatabaseConnectorContextListener();
	}
	
	@Bean
	public ShutdownListener ehCacheShutdownListener() {
		return new ShutdownListener();
	}	
	
	@Bean
	public QueryResourceCacheManager queryResourceCacheManager() {
		return new QueryResourceCacheManager();
	}
	
	@Bean
	public DatabaseConnectorFilter dbConnectorFilter() {
		return new DatabaseConnectorFilter();
	}
	
	/**
	 * Creating a namespace aware SaxParserFactory with secure processing enabled.
	 * @return SAXParserFactory
	 */
	@Bean
	public SAXParserFactory saxParserFactory() throws SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		saxParserFactory.setNamespaceAware(true);
		// Secure processing makes the parser apply the JAXP processing limits.
		saxParserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		return saxParserFactory;
	}
	
	/**
	 * Creating a W3C XML Schema Factory with secure processing enabled.
	 *
	 * @return SchemaFactory
	 * @throws SAXNotRecognizedException
	 * @throws SAXNotSupportedException
	 */
	@Bean
	public SchemaFactory schemaFactory() throws SAXNotRecognizedException, SAXNotSupportedException {
		SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		// The same secure processing limits apply when schemas are loaded.
		schemaFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		return schemaFactory;
	}

	@Bean(name = "configurationContext")
	public JAXBContext configurationJAXBContext() throws JAXBException {
		return JAXBContext.newInstance(Configuration.class);
	}

	@Bean(name = "configurationIntrospector")
	protected JAXBIntrospector configurationJAXBIntrospector() throws JAXBException {
		// Spring intercepts this call to a bean method, so it reuses the configurationContext
		// singleton instead of building a second JAXBContext.
		return configurationJAXBContext().createJAXBIntrospector();
	}
	
	/**
	 * Neither placeholder has a default, so startup fails when either build property is missing.
	 */
	@Bean
	protected VersionHeaderFilter versionHeaderFilter(@Value("${info.build.version}") String version,
			@Value("${info.build.revision}") String revision) {
		return new VersionHeaderFilter(version, revision);		
	}
}
