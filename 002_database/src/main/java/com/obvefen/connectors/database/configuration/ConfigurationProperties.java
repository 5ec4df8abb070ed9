package com.obvefen.connectors.database.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@org.springframework.boot.context.properties.ConfigurationProperties(prefix="dbconnector")
public class ConfigurationProperties {
	@Autowired
	private Environment env;

	public Boolean isEmitNullColumns(boolean defaultValue) {
		return getProperty("emitNullColumns", Boolean.class, defaultValue);
	}
	 
	public Boolean isEnabled(boolean defaultValue) {
		return getProperty("enabled", Boolean.class, defaultValue);
	}
	
	public Boolean isEnabled(QuerySet qs, boolean defaultValue) {
		return getProperty(qs, "enabled", Boolean.class, defaultValue);
	}
	
	public Boolean isEmitNullColumns(QuerySet qs, boolean defaultValue) {
		return getProperty(qs, "emitNullColumns", Boolean.class, defaultValue);
	}
	
	 public boolean isEmptyStringForEmptyResultSet(QuerySet qs, boolean defaultValue) {
		 // Unboxed to a primitive. When both keys are empty the boxed default is returned, so the
		 // result is never null.
		 return getProperty(qs, "emptyStringForEmptyResultSet", Boolean.class, defaultValue);
	 }
	
	public boolean hasJndiName(QuerySet qs) {
		// True only when resource-ref.name has a non-empty value for this query set or for all
		// query sets. No default is involved.
		return ! (StringUtils.isEmpty(getJndiName(qs,null)));
	}
	
	public String getJndiName(QuerySet qs, String defaultValue) {
		return getProperty(qs, "resource-ref.name", String.class, defaultValue);
	}
	
	public boolean hasUrl(QuerySet qs) {
		return ! (StringUtils.isEmpty(getUrl(qs,null)));
	}
	
	public String getUrl(QuerySet qs, String defaultValue) {
		return getProperty(qs, "resource-def.url", String.class, defaultValue);
	}
	
	public String getUser(QuerySet qs, String defaultValue) {
		return getProperty(qs, "resource-def.user", String.class, defaultValue);
	}
	
	public String getPassword(QuerySet qs, String defaultValue) {
		return getProperty(qs, "resource-def.password", String.class, defaultValue);
	}
	
	public String getDriver(QuerySet qs, String defaultValue) {
		return getProperty(qs, "resource-def.driver", String.class, defaultValue);
	}
	
	public String getValidationQuery(QuerySet qs, String defaultValue) {
		return getProperty(qs, "resource-def.validationQuery", String.class, defaultValue);
	}
	
    public <T> T getProperty(String property, Class<T> clazz, T defaultValue) {
    	// Unscoped lookup. For example, "enabled" reads dbconnector.enabled, falling back to
    	// defaultValue.
    	return env.getProperty(String.format("dbconnector.%s", property), clazz, defaultValue);
    }
    
    public <T> T getProperty(QuerySet qs, String name, Class<T> clazz, T defaultValue) {
    	T value =  env.getProperty(String.format("dbconnector.queryset@%s.%s", qs.getName(), name), clazz,null);
    	// Spring's StringUtils.isEmpty treats null and "" as empty, so a key set to an empty
    	// string counts as unset and falls through.
    	if (StringUtils.isEmpty(value)) {
    		value = env.getProperty(String.format("dbconnector.queryset.%s", name), clazz,null);
    	}
    	if (StringUtils.isEmpty(value)) {
    		return defaultValue;
    	} else {
    		return value;
    	}
    }
    
    public <T> T getProperty(QuerySet qs, Query q, String property, Class<T> clazz, T defaultValue) {
    	T value = env.getProperty(String.format("dbconnector.queryset@%s.query@%s.%s", qs.getName(), q.getName(), property), clazz,null);
    	if (StringUtils.isEmpty(value)) {
    		value =  env.getProperty(String.format("dbconnector.queryset@%s.query.%s", qs.getName(), property), clazz,null);
    	}
    	if (StringUtils.isEmpty(value)) {
    		return defaultValue;
    	} else {
    		return value;
    	}
    }

}
