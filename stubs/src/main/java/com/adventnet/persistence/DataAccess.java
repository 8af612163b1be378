/*
 * Stand-in for the server framework's DataAccess: reads the rows of a table and writes back the
 * changed ones, over the connection that loading the Persistence module hands it.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DataAccess {

	static Connection connection;

	public static DataObject get(String tableName, Criteria criteria) throws Exception {
		if (connection == null) {
			throw new Exception("The Persistence module is not loaded");
		}
		if (criteria != null) {
			throw new UnsupportedOperationException("Only a null criteria (every row) is served by this stand-in");
		}
		return select(connection, tableName);
	}

	static DataObject select(Connection conn, String tableName) throws SQLException {
		DataObject dataObject = new DataObject();
		// ctid, PostgreSQL's own row address, lets update() find the row again
		try (Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery("SELECT ctid, * FROM " + tableName)) {
			ResultSetMetaData metaData = rs.getMetaData();
			while (rs.next()) {
				Row row = new Row(tableName, rs.getString(1));
				for (int i = 2; i <= metaData.getColumnCount(); i++) {
					row.values.put(metaData.getColumnLabel(i), rs.getObject(i));
				}
				dataObject.rows.add(row);
			}
		}
		return dataObject;
	}

	public static void update(DataObject dataObject) throws Exception {
		for (Row row : dataObject.updatedRows) {
			if (row.changedValues.isEmpty()) {
				continue;
			}
			StringBuilder sql = new StringBuilder("UPDATE " + row.tableName + " SET ");
			for (String column : row.changedValues.keySet()) {
				sql.append(column).append(" = ?, ");
			}
			sql.setLength(sql.length() - 2);
			sql.append(" WHERE ctid = ?::tid RETURNING ctid");
			try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
				int index = 1;
				for (Object value : row.changedValues.values()) {
					statement.setObject(index++, value);
				}
				statement.setString(index, row.ctid);
				try (ResultSet rs = statement.executeQuery()) {
					if (!rs.next()) {
						throw new Exception("A row of " + row.tableName + " is gone or was changed elsewhere");
					}
					row.ctid = rs.getString(1);
				}
			}
			row.changedValues.clear();
		}
		dataObject.updatedRows.clear();
	}
}
