package com.lordalia;

/**
 * The table name of job
 * Name of the table: String - nixjobs
 */
public enum JobTable
{
	JOBS("nixjobs")
	;
	private final String name;

	private JobTable(final String tableName)
	{
		name = tableName;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
