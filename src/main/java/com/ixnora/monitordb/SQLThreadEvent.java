package com.ixnora.monitordb;

/*
 * What a SQLExecutionThread reports to its listeners.
 */
public class SQLThreadEvent {

	public enum SQLThreadEventType { UNKNOWN, SQL_EXECUTED_SUCCESSFULLY, SQL_FAILED_TO_EXECUTE, CONNECTION_FAILED }
}
