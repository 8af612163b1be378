/*
 * Stand-in for the server framework's Row: one row's values by column name, in any case, and
 * those changed through set.
 */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class Row {

	final String tableName;
	String ctid;
	final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	final Map<String, Object> changedValues = new LinkedHashMap<>();

	Row(String tableName, String ctid) {
		this.tableName = tableName;
		this.ctid = ctid;
	}

	public Object get(String columnName) {
		return values.get(columnName);
	}

	public void set(String columnName, Object value) {
		values.put(columnName, value);
		changedValues.put(columnName, value);
	}
}
