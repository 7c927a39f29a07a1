package com.ixnora.monitordb;

/*
 * Told by a SQLExecutionThread what happened each time it ran its SQL.
 */
public interface SQLThreadListener {

	void SQLThreadEventOccurred(SQLExecutionThread source, SQLThreadEvent.SQLThreadEventType eventType);
}
