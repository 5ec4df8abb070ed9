/*
 * Turns the dbconnector XML into a Configuration tree using Commons Digester rules keyed by
 * element path. parseConfiguration registers all rules, parses the resource through a SHA-1
 * digesting stream, and stamps the result with the resource's modification time and hex digest.
 * Each created object receives its parent from the top of the digester stack and is autowired by
 * the Spring context. A set-next rule attaches it to that parent when its element closes.
 * Attribute values and element text pass through the property resolver first, and SAX errors and
 * fatal errors are not rethrown.
 */
package com.obvefen.connectors.database.configuration;

import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.digester.CallMethodRule;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreateRule;
import org.apache.commons.digester.SetPropertiesRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.io.Resource;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

public class ConfigurationDigester extends Digester {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationDigester.class);
    
    /**
     * Resolves ${...} placeholders in attributes and element text for the rules registered here.
     */
    PropertyResolver propertyResolver;
    /**
     * Its bean factory autowires every object the create rules build.
     */
    ApplicationContext appContext;
    
    public ConfigurationDigester(PropertyResolver resolver, ApplicationContext appContext) {
    	this.propertyResolver = resolver;
    	this.appContext = appContext;
    }
 
    public Configuration parseConfiguration(Resource configResource)
    		throws IOException, SAXException, NoSuchAlgorithmException {
    	// DTD validation is off, so element structure is checked only by which rules match.
    	setValidating(false);
		// The root has no creator and no set-next. It is built through its no-arg constructor,
		// stays at the bottom of the stack, and is what parse returns.
		addAutowiredObjectCreate("dbconnector", Configuration.class);
		addSetProperties("dbconnector", true);
		 
		// The creator receives the object beneath it on the stack, here the Configuration, so the
		// query set knows its parent before any attribute is applied.
		addAutowiredObjectCreate("dbconnector/queryset", QuerySet.class, new Creator<QuerySet,Configuration>() {

			@Override
			public QuerySet create(Configuration parent) {
				return new QuerySet(parent);
			}}
		    );
		// Registered after the create rule, so at the start tag the new object is already on the
		// stack when attributes are applied. Digester runs end handlers in reverse order, so a
		// later set-next links the object before the create rule pops it.
		addSetProperties("dbconnector/queryset", true);
        		
		addAutowiredObjectCreate("dbconnector/queryset/resource-ref", DataSourceReference.class, new Creator<DataSourceReference,QuerySet>() {

			@Override
			public DataSourceReference create(QuerySet parent) {
				return new DataSourceReference(parent);
			}}
		    );
        // A parameter count of 0 passes the element's body text, after placeholder resolution, as
        // the single setter argument.
        addCallMethod("dbconnector/queryset/resource-ref/description", "setDescription", 0, true);
        addCallMethod("dbconnector/queryset/resource-ref/res-ref-name", "setName", 0, true);
        addCallMethod("dbconnector/queryset/resource-ref/res-type", "setType", 0, true);
        addCallMethod("dbconnector/queryset/resource-ref/res-auth", "setAuth", 0, true);
        // When resource-ref closes, this calls setDataSourceReference on the query set beneath it
        // on the stack.
        addSetNext("dbconnector/queryset/resource-ref", "setDataSourceReference", "com.obvefen.connectors.database.configuration.DataSourceReference");
		
		addAutowiredObjectCreate("dbconnector/queryset/resource-def", DataSourceDefinition.class, new Creator<DataSourceDefinition,QuerySet>() {

			@Override
			public DataSourceDefinition create(QuerySet parent) {
				return new DataSourceDefinition(parent);
			}}
		    );
        addCallMethod("dbconnector/queryset/resource-def/url", "setUrl", 0, true);
        addCallMethod("dbconnector/queryset/resource-def/driver", "setDriver", 0, true);
        addCallMethod("dbconnector/queryset/resource-def/user", "setUser", 0, true);
        addCallMethod("dbconnector/queryset/resource-def/password", "setPassword", 0, true);
        addCallMethod("dbconnector/queryset/resource-def/validationQuery", "setValidationQuery", 0, true);
        addSetNext("dbconnector/queryset/resource-def", "setDataSourceDefinition", "com.obvefen.connectors.database.configuration.DataSourceDefinition");
		addAutowiredObjectCreate("dbconnector/queryset/query", Query.class, new Creator<Query,QuerySet>() {

			@Override
			public Query create(QuerySet parent) {
				return new Query(parent);
			}}
		    );
        addSetProperties("dbconnector/queryset/query", true);
        
			addAutowiredObjectCreate("dbconnector/queryset/query/create", CreateOperation.class, new Creator<CreateOperation,Query>() {

				@Override
				public CreateOperation create(Query parent) {
					return new CreateOperation(parent);
				}}
			    );
			addSetProperties("dbconnector/queryset/query/create", true);
			addCallMethod("dbconnector/queryset/query/create/statement", "setStatement", 0, true);
			addSetNext("dbconnector/queryset/query/create", "setCreateOperation", "com.obvefen.connectors.database.configuration.CreateOperation");

			addAutowiredObjectCreate("dbconnector/queryset/query/retrieve", RetrieveOperation.class, new Creator<RetrieveOperation,Query>() {

				@Override
				public RetrieveOperation create(Query parent) {
					return new RetrieveOperation(parent);
				}}
				);
			addSetProperties("dbconnector/queryset/query/retrieve", true);
			addCallMethod("dbconnector/queryset/query/retrieve/statement", "setStatement", 0, true);
			// The cache element nests one level deeper, so its parent on the stack is the
			// RetrieveOperation, not the Query.
			addAutowiredObjectCreate("dbconnector/queryset/query/retrieve/cache", CacheConfiguration.class, new Creator<CacheConfiguration,RetrieveOperation>() {

				@Override
				public CacheConfiguration create(RetrieveOperation parent) {
					return new CacheConfiguration(parent);
				}}
				);
			addSetProperties("dbconnector/queryset/query/retrieve/cache", true);
			addCallMethod("dbconnector/queryset/query/retrieve/cache/timeToIdle", "setTimeToIdle", 0, true);
			addSetNext("dbconnector/queryset/query/retrieve/cache", "setCache", "com.obvefen.connectors.database.configuration.CacheConfiguration");
			addSetNext("dbconnector/queryset/query/retrieve", "setRetrieveOperation", "com.obvefen.connectors.database.configuration.RetrieveOperation");

			addAutowiredObjectCreate("dbconnector/queryset/query/update", UpdateOperation.class, new Creator<UpdateOperation,Query>() {

				@Override
				public UpdateOperation create(Query parent) {
					return new UpdateOperation(parent);
				}}
			    );
			addSetProperties("dbconnector/queryset/query/update", true);
			addCallMethod("dbconnector/queryset/query/update/statement", "setStatement", 0, true);
			addSetNext("dbconnector/queryset/query/update", "setUpdateOperation", "com.obvefen.connectors.database.configuration.UpdateOperation");

			addAutowiredObjectCreate("dbconnector/queryset/query/delete", DeleteOperation.class, new Creator<DeleteOperation,Query>() {

				@Override
				public DeleteOperation create(Query parent) {
					return new DeleteOperation(parent);
				}}
			    );
			addSetProperties("dbconnector/queryset/query/delete", true);       
			addCallMethod("dbconnector/queryset/query/delete/statement", "setStatement", 0, true);
			addSetNext("dbconnector/queryset/query/delete", "setDeleteOperation", "com.obvefen.connectors.database.configuration.DeleteOperation");
	        

		addSetNext("dbconnector/queryset/query", "addQuery", "com.obvefen.connectors.database.configuration.Query");

        addSetNext("dbconnector/queryset", "addQuerySet", "com.obvefen.connectors.database.configuration.QuerySet");

        
        // The digest covers exactly the bytes the parser reads through this stream, so it is read
        // only after parse returns.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        DigestInputStream is = new DigestInputStream(configResource.getInputStream(), digest);
        try {
        	Configuration config = (Configuration)  parse(is);
            config.setModified(configResource.lastModified());
            // Hex.encodeHex produces lowercase hex, 40 characters for a 20-byte SHA-1 value.
            config.setDigest(String.valueOf(Hex.encodeHex(digest.digest())));
            LOGGER.info("Configuration parsed successfully: [{}] {}", configResource
            		, "SHA-1=" +config.getDigest()+", modified="+new Date(config.getModified()));
            return config;
        } finally {
            // Closes the resource stream even when parsing throws.
            is.close();
        }
    }
    
    /**
     * With resolution on, attribute values are resolved before SetPropertiesRule copies them onto
     * bean properties. Placeholders the resolver cannot resolve and that have no default pass
     * through unchanged.
     */
    public void addSetProperties(String pattern, boolean resolvePlaceholders)
    {
        if (resolvePlaceholders) {
	        addRule(pattern, new SetPropertiesRule() {
	        	@Override
		        public void begin(Attributes attributes) throws Exception {
		        	// replace placeholders in values
		        	super.begin(new AttributesImpl(attributes) {
			        	@Override
			        	public String getValue(int index) {
			        		String value = super.getValue(index);
			        		if (value != null) {
			        			value = propertyResolver.resolvePlaceholders(value);
			        		}
			        		return value;
			        	}
			        	@Override
			        	public String getValue(String qName) {
			        		String value = super.getValue(qName);
			        		if (value != null) {
			        			value = propertyResolver.resolvePlaceholders(value);
			        		}
			        		return value;
			        	}
			        	@Override
			        	public String getValue(String uri,
			        			String localName) {
			        		String value = super.getValue(uri, localName);
			        		if (value != null) {
			        			value = propertyResolver.resolvePlaceholders(value);
			        		}
			        		return value;
			        	}});
	        	}
	        	
	        });
        } else {
        	super.addSetProperties(pattern);
        }
    }
    
    /**
     * Builds a child object from its parent, letting children take their parent through the
     * constructor.
     */
    interface Creator<T,P> {
    	T create(P parent);
    }
    
    /**
     * Without a creator, the class must have an accessible no-arg constructor because begin calls
     * newInstance.
     */
    protected <T,P> void  addAutowiredObjectCreate(String pattern, Class<T> clazz) {
    	addAutowiredObjectCreate(pattern, clazz, null);
    }

    protected <T,P> void  addAutowiredObjectCreate(String pattern, Class<T> clazz, Creator<T,P> creator) {
    	addRule(pattern, new ObjectCreateRule(clazz) {
			
	    		@SuppressWarnings("unchecked")
				public void begin(Attributes attributes)
	    		        throws Exception {
	    		    // The class named in the rule is used unless the rule's attribute name is set
	    		    // and the element carries that attribute.
	    		    String realClassName = className;
	    		    if (attributeName != null) {
	    		        String value = attributes.getValue(attributeName);
	    		        if (value != null) {
	    		            realClassName = value;
	    		        }
	    		    }
	    		    if (ConfigurationDigester.this.getLogger().isDebugEnabled())
	    		        ConfigurationDigester.this.getLogger().debug("[ObjectCreateRule]{" +ConfigurationDigester.this.getLogger() + "}" +
	    		                          "New " + realClassName);
	
	    		    // The class is loaded by name through the digester's class loader, which is
	    		    // why the cast is unchecked.
	    		    Class<T> clazz = (Class<T>) digester.getClassLoader().loadClass(realClassName);
	    		    T instance = null;
	    		    if (creator == null) {
	    		       instance = clazz.newInstance();
	    		    } else {
	    		       // peek(0) is the top of the stack, which is the object built for the
	    		       // enclosing element. The unchecked cast means the creator's parent type
	    		       // must match that element, such as Query for retrieve.
	    		       instance = creator.create((P)ConfigurationDigester.this.peek(0));
	    		    }
	    		    
	    		    // Autowiring runs before the set-properties rule for the same element. XML
	    		    // attributes therefore override values Spring injected, such as
	    		    // Configuration's emitNullColumns.
	    		    appContext.getAutowireCapableBeanFactory().autowireBean(instance);
	    		    if (instance instanceof QuerySet)
	    		    	QuerySet.setCurrent((QuerySet) instance);
	    		    this.digester.push(instance);
	    		}
	    		
	    		@Override
	    		public void end() throws Exception {
	    			// Taken before super.end pops the object, because afterwards it is no longer
	    			// reachable on the stack.
	    			Object bean = digester.peek();
	    			super.end();
	    			if (bean instanceof QuerySet) {
	    				((QuerySet)bean).init();
	    		      	QuerySet.unsetCurrent();
	    			}
	    		}
    		});		    
    }
    
    public void addCallMethod(
            String pattern,
            String methodName,
            int paramCount,
            boolean resolvePlaceholders)
     {
         if (resolvePlaceholders) {
        	 addRule(pattern, new CallMethodRule(methodName, paramCount) {
 				@Override
 				public void end() throws Exception {
 			    	if (bodyText != null) {
 			    		// Body text is resolved just before the setter is invoked, and null bodies
 			    		// are skipped.
 			    		bodyText = propertyResolver.resolvePlaceholders(bodyText);
 			    	}
 			    	super.end();
 				}
             });
         } else {
         	super.addCallMethod(pattern, methodName, paramCount);
           
         }
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
    	// errors are ignored
    }

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		// Only warnings are logged, with their line and column in the configuration.
		LOGGER.warn("Warning parsing configuration at line "+exception.getLineNumber()+" column "+exception.getColumnNumber()+": "+exception.getMessage());
	}
    
    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
    	// fatal errors are ignored
    }


}
