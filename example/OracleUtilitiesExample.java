import com.ixnora.util.OracleUtilities;

import java.sql.Connection;
import java.sql.Statement;

import standin.OracleStandIn;

/*
 * Example of the OracleUtilities library, run against the Oracle stand-in of stubs/ (see README.md).
 */
public class OracleUtilitiesExample {

	public static void main(String[] args) throws Exception {
		// Resources close in reverse order, so the statement closes before the connection.
		try (Connection connection = OracleStandIn.getConnection(); Statement st = connection.createStatement()) {
			st.execute("CREATE TABLE EMP (ID NUMBER(6), NAME VARCHAR2(20), HIRED DATE)");
			// The third row is all NULL except its ID, so the calls below also meet empty values.
			st.execute("INSERT INTO EMP VALUES (1, 'Ada', DATE '2024-01-15'), (2, 'Brian', DATE '2024-03-01'), (3, NULL, NULL)");

			System.out.println("Database: " + OracleUtilities.getDatabaseInfo(connection));
			for (String column : OracleUtilities.getColumns("EMP", connection)) {
				System.out.println("Column " + column + ": " + OracleUtilities.getColumnAttributes(connection, "EMP", column));
			}
			System.out.println("Table: " + OracleUtilities.getTableAttributes(connection, "EMP"));
			OracleUtilities.createEmptyTableCopy(connection, "EMP", "EMP_COPY");
			System.out.println("Copy: " + OracleUtilities.getDDLForTable(connection, "EMP_COPY"));
			System.out.print("Data:\n" + OracleUtilities.getTableData(connection, "EMP", ","));
		}
	}
}
