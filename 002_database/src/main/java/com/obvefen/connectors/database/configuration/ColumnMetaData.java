/*
 * Describes one table column: its table and name, SQL type code, precision, and whether it is
 * nullable, has a default or auto-increments. All values are set once by the constructor and have
 * no setters.
 */
package com.obvefen.connectors.database.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.NONE)
public class ColumnMetaData {
	private String tableName;
	private String columnName;
	private boolean hasDefaultValue;
	private boolean nullable;
	private int sqlType;
	private int precision;
	private boolean autoIncrement;

	/**
	 * The parameter order differs from the field order: nullable comes before hasDefaultValue, so
	 * swapping two boolean arguments compiles silently.
	 */
	public ColumnMetaData(String tableName, String columnName, int sqlType, int precision, boolean nullable,
			boolean hasDefaultValue, boolean autoIncrement) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.sqlType = sqlType;
		this.precision = precision;
		this.nullable = nullable;
		this.hasDefaultValue = hasDefaultValue;
		this.autoIncrement = autoIncrement;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public boolean isOptional() {
		return this.hasDefaultValue() || this.isNullable() || this.isAutoIncrement();
	}
	
	public boolean hasDefaultValue() {
		return this.hasDefaultValue;
	}
	
	public boolean isNullable() {
		return this.nullable;
	}
	
	public boolean isAutoIncrement() {
		return this.autoIncrement;
	}

	public int getSqlType() {
		return sqlType;
	}

	public int getPrecision() {
		return precision;
	}

	@Override
	public String toString() {
		return "ColumnMetaData [tableName=" + tableName + ", columnName=" + columnName + ", hasDefaultValue="
				+ hasDefaultValue + ", nullable=" + nullable + ", sqlType=" + sqlType + ", precision=" + precision
				+ "]";
	}
}
