package com.ixnora.monitordb;

import java.util.List;
import java.util.Map;

/*
 * One run of a monitored SQL: a map per row with its category name, value and colour.
 */
public class SQLQueryResults {

	public enum ResultKey { CATEGORY_NAME, VALUE, RENDER_COLOR }

	private final List<Map<ResultKey, Object>> results;

	public SQLQueryResults(List<Map<ResultKey, Object>> results) {
		this.results = results;
	}

	public List<Map<ResultKey, Object>> getResults() {
		return results;
	}

	public String toString() {
		return "SQLQueryResults" + results;
	}
}
