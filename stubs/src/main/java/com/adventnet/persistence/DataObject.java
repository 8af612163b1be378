/*
 * Stand-in for the server framework's DataObject: the rows that DataAccess read, and those marked
 * for DataAccess.update.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DataObject {

	final List<Row> rows = new ArrayList<>();
	final Set<Row> updatedRows = new LinkedHashSet<>();

	public Iterator<Row> getRows(String tableName) {
		return rows.stream().filter(row -> row.tableName.equalsIgnoreCase(tableName)).iterator();
	}

	public Row getFirstRow(String tableName) throws Exception {
		Iterator<Row> iterator = getRows(tableName);
		if (!iterator.hasNext()) {
			throw new Exception("No row in table " + tableName);
		}
		return iterator.next();
	}

	public void updateRow(Row row) {
		updatedRows.add(row);
	}
}
