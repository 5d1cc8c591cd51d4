/*
 * Base for table schemas; the drop statement derives from getTableName.
 */
package app.db.games;

public abstract class Table
{
	public Table() {}


	public abstract String getTableName();


	public abstract String createSql();


	public String dropSql()
	{
		return "DROP TABLE IF EXISTS " + getTableName();
	}
}
