/*
 * Root of the parsed dbconnector configuration, holding its attributes and the query sets in
 * document order. As a prototype component, every instance gets its own Spring-injected values
 * when it is autowired. The digester then overwrites them with any XML attributes and stamps the
 * modification time and SHA-1 digest. forEach marks each query set as the current one while the
 * action runs.
 */
package com.obvefen.connectors.database.configuration;

import com.obvefen.connectors.database.configuration.xml.XmlInstantAdapter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@XmlRootElement(name = "dbconnector")
@XmlAccessorType(XmlAccessType.NONE)
@Scope("prototype")
@Component
public class Configuration {

    @XmlAttribute
    @Value("${dbconnector.emitNullColumns:false}")
    private boolean emitNullColumns;
    
    /**
     * Boxed so that "not configured" stays distinct from false. isRollbackOnly reads null as
     * false, and isSetRollbackOnly reports whether a value was given.
     */
    @Value("${dbconnector.rollbackOnly:}")
    private Boolean rollbackOnly;
 	
    /**
     * Epoch milliseconds, taken from the configuration resource's lastModified.
     */
    @XmlAttribute
    private long modified;
    @XmlAttribute
    private String version;
    
    @XmlAttribute
    private String digest;
    
    @XmlElement(name = "queryset")
    private final List<QuerySet> querysets = new ArrayList<>();
    
    public void setDigest(String digest) {
    	this.digest = digest;
    }

    public String getDigest() {
        return digest;
    }

    public void setModified(long modified) {
    	this.modified  = modified;
    }
    
    public long getModified() {
        return modified;
    }

    /**
     * Written as an extra XML attribute converted through XmlInstantAdapter, alongside the raw
     * millisecond value.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(XmlInstantAdapter.class)
    public Instant getModifiedInstant() {
    	return Instant.ofEpochMilli(modified);
    }

    public boolean isEmitNullColumns() {
        return emitNullColumns;
    }
    
    public void setEmitNullColumns(boolean emitNullColumns) {
    	this.emitNullColumns = emitNullColumns;
    }
    
    @XmlAttribute
    public boolean isRollbackOnly() {
    	if (rollbackOnly != null)
    		return rollbackOnly.booleanValue();
        return false;
    }
    
    public boolean isSetRollbackOnly() {
        return rollbackOnly != null;
    }
    
    public void setRollbackOnly(Boolean value) {
    	this.rollbackOnly = value;
    }
    
    public void addQuerySet(QuerySet queryset) {
        querysets.add(queryset);
    }
    
    public QuerySet getQuerySet(String name) {
    	// Linear scan by name. When names repeat, the first query set added wins. The result is
    	// null when none matches.
    	return querysets.stream()
    			.filter(qs -> qs.getName().equals(name))
    			.findFirst().orElse(null);
    }
    
    public Collection<QuerySet> getQuerySets() {
    	// Returns the live list, so callers that modify it change this configuration.
    	return querysets;
    }
    
    public void forEach(Consumer<QuerySet> action) {
    	querysets.forEach(qs -> {
    		// Clearing happens in finally so that an exception from the action never leaves a
    		// stale current query set for later code.
    		QuerySet.setCurrent(qs);
    		try {
    			action.accept(qs);
    		} finally {
        		QuerySet.unsetCurrent();
    		}
    	});
    }
    
    public boolean hasQuerySets() {
    	return !querysets.isEmpty();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    
    @Override
    public String toString() {
        return "Configuration [modified=" + modified + ", version=" + version
        		+ ", digest=" + digest + ", emitNullColumns=" + emitNullColumns
        		+ ", querysets=" + querysets + "]";
    }
}
