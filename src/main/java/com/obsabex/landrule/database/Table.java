package com.obsabex.landrule.database;

/** Base class for all tables in the database. */
public abstract class Table {
	
	public abstract String tablename();
	
	public abstract String stmtCreate();
	
	/**
	 * Default upgrade drops the table; the owning helper recreates it afterwards with stmtCreate.
	 */
	public String stmtUpgrade() {
		StringBuilder sql = new StringBuilder();
		sql.append("DROP TABLE IF EXISTS ");
		sql.append(this.tablename());
		return sql.toString();
	}
	
}
