/*
 * Static helpers that run SQL queries and PL/SQL calls over a JDBC Connection to an Oracle
 * database. They read platform, version, memory and CPU figures, table and column metadata and
 * optimizer statistics, build and run table DDL, and dump or cache table contents. Many results
 * come back as maps keyed by the nested enums, so callers must cast each Object value to the type
 * the method stored (Long, Double, String or Date). Most methods open and close their own
 * statements and result sets and leave the passed connection open for the caller. A separate group
 * prepares the JVM for a cloud connection: it unpacks a credentials zip into a temporary directory
 * deleted at shutdown, converts the wallet into Java key and trust stores and sets JVM-wide system
 * properties pointing at them.
 */
package com.ixnora.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.pool.OracleDataSource;

/**
 * Declares only static members; the methods share one logger and the private hardClose overloads,
 * which silently ignore close failures.
 */
public class OracleUtilities extends Utilities {

	private final static 	Logger 	logger = Logger.getLogger(OracleUtilities.class.getName());

	/**
	 * Keys of the map built by getTableStats and read by setTableStats; getTableStats fills every
	 * key except PARTITION_NAME.
	 */
	public enum OracleTableStatistic
	  {
			OWNER_NAME,
			TABLE_NAME,
	    	PARTITION_NAME, 
	    	NUMBER_OF_ROWS, 
	    	NUMBER_OF_BLOCKS, 
	    	AVERAGE_ROW_LENGTH
	    }
	
	/**
	 * Keys of the map from getColumnStatistic, which fills only DISTINCT_VAUES, DENSITY,
	 * NO_OF_NULLS and AVERAGE_COLUMN_LENGTH.
	 */
	public enum OracleColumnStatistic
	  {
			OWNER_NAME,
			TABLE_NAME,
			COLUMN_NAME,
	    	PARTITION_NAME, 
	    	DISTINCT_VAUES, 
	    	DENSITY, 
	    	NO_OF_NULLS,
	    	AVERAGE_COLUMN_LENGTH
	    }

	/**
	 * Keys of getDatabaseInfo's map, whose values are all strings; the size units in the trailing
	 * comments follow from the divisions in getBufferCacheSize, getSGASizeMB and getBlockSize.
	 */
	public enum OracleInfo
	  {	
			CONNECT_STRING,
			DATABASE_VERSION,
			BUFFER_CACHE_SIZE, //MB
			SGA_SIZE,  //MB
			CPU_COUNT,
			INSTANCE_COUNT,
			BLOCK_SIZE  //KB
	  }
	
	
	/**
	 * Keys of getColumnAttributes' map: LOW_VALUE and HIGH_VALUE appear only for NUMBER, DATE and
	 * the listed character types, and CACHED_VALUES only for character columns with fewer than 100
	 * distinct values.
	 */
	public enum ColumnAttributes
	  {
			HIGH_VALUE,
			LOW_VALUE,
			COL_TYPE,
			NUM_DISTINCT,
			CACHED_VALUES
	  }

	/**
	 * Keys of getTableAttributes' map; all six are filled on every successful call.
	 */
	public enum TableAttributes
	  {
			NUM_ROWS,
			TABLESPACE_NAME,
			BLOCKS,
			AVG_ROW_LENGTH,
			PARTITIONED,
			GLOBAL_STATS
	  }
	
	public enum OraclePlatform
	{
	  ON_PREMISES,
	  PAAS,
	  ATP,
	  ADW;
	  
	  /**
	   * The match is exact and case-sensitive: "OLTP" and "ATP" give ATP, "DWCS" gives ADW and
	   * "PAAS" gives PAAS. Null, "atp" or any other text gives ON_PREMISES.
	   */
	  public static OraclePlatform parseString(String argValue)
	  {
		if (argValue != null)
		  switch (argValue)
		  {
		  	case "OLTP":
		  	case "ATP": return ATP;
		  	case "DWCS": return ADW;	 
		  	case "PAAS": return PAAS;		  	
		  	default: return ON_PREMISES;
		  }
		
		return ON_PREMISES;
	  } 
	}
	
	/**
	 * Reads the session's CLOUD_SERVICE context value. A null value maps to ON_PREMISES through
	 * parseString, and any exception is logged at FINEST and also yields ON_PREMISES, so callers
	 * never get null.
	 */
	public static OraclePlatform getPlatform(Connection connection)
	{
	  try (PreparedStatement ps = connection.prepareStatement("SELECT SYS_CONTEXT ('USERENV', 'CLOUD_SERVICE') FROM DUAL");
			  ResultSet rs = ps.executeQuery())
	  {
		  // DUAL yields one row. If none came back, getString would throw, and the catch below
		  // turns that into the ON_PREMISES default.
		  rs.next();
		  return OraclePlatform.parseString(rs.getString(1));
	  }
	  catch (Exception ex)
	  {
	    logger.log(Level.FINEST, "Got exception when parsing platfrom", ex);
	    return OraclePlatform.ON_PREMISES;
	  }
	}

	/**
	 * Looks up the database-wide default temporary tablespace name; a missing row or any other
	 * exception is logged at FINEST and returns null.
	 */
	public static String getDefaultTempTablespace(Connection connection)
	{
	  try (PreparedStatement ps = connection.prepareStatement("SELECT PROPERTY_VALUE FROM DATABASE_PROPERTIES where PROPERTY_NAME='DEFAULT_TEMP_TABLESPACE'");
			  ResultSet rs = ps.executeQuery())
	  {
		  rs.next();
		  return rs.getString(1);
	  }
	  catch (Exception ex)
	  {
	    logger.log(Level.FINEST, "Got exception when parsing platfrom", ex);
	    return null;
	  }
	}
	
	/**
	 * Reports whether the session's current container name is exactly "CDB$ROOT"; a null name or
	 * any exception gives false, so the boxed result is never null here.
	 */
	public static Boolean isContainerRoot(Connection connection)
	{
	  try (PreparedStatement ps = connection.prepareStatement("SELECT SYS_CONTEXT ('USERENV', 'CON_NAME') FROM DUAL"); 
			  ResultSet rs = ps.executeQuery())
	  {
		  rs.next();
		  String value = rs.getString(1);
		  logger.fine(String.format("Check for container returned %s", value));
		  return value == null ? false : value.equals("CDB$ROOT");
	  }
	  catch (Exception ex)
	  {
	    logger.log(Level.FINE, "Got exception when determining if user is in the root container", ex);
	    return false;  
	      
	  }
	}
		
	
	/**
	 * Matches user_tab_columns on table and column names exactly as passed, with no UPPER, so
	 * names must be given in their stored case. The stored low and high values are raw bytes,
	 * which dbms_stats.convert_raw_value decodes into the Java type chosen by the column's data
	 * type. Data types outside the switch, such as TIMESTAMP, leave only COL_TYPE and NUM_DISTINCT
	 * in the map.
	 */
	public static Map<ColumnAttributes, Object> getColumnAttributes(Connection connection, String table, String column) throws SQLException
	{
		// Threshold for caching distinct values: a column with 99 distinct values gets
		// CACHED_VALUES, one with 100 does not.
		int    MAX_CACHED_VALUES = 100;

		Map<ColumnAttributes, Object> result = new HashMap();
		
		getColumnType(table, column, connection);
		
		try (PreparedStatement ps = connection.prepareStatement("select low_value, high_value, data_type, num_distinct  from user_tab_columns where table_name = ? and column_name = ?"))			
		{
			ps.setString(1, table);
			ps.setString(2, column);
			try (ResultSet rs = ps.executeQuery())
			{ 
			  rs.next();
			  
			  byte[] lowRaw = rs.getBytes(1);
			  byte[] highRaw = rs.getBytes(2);
			  String colType = rs.getString(3);
			  // getLong returns 0 for SQL NULL, so a column without statistics reports 0 distinct
			  // values and passes the caching threshold below.
			  Long   numDistinct  = rs.getLong(4);
			  
			  result.put(ColumnAttributes.COL_TYPE, colType);
			  result.put(ColumnAttributes.NUM_DISTINCT, numDistinct);

			  switch (colType)
			  {
			  		// One callable serves both conversions: the low bytes are decoded first, then
			  		// the high bytes, and the out parameter is registered again before each
			  		// execute. The NUMBER bounds are read with getLong and stored as Long.
			  		case "NUMBER" : try (CallableStatement cs = connection.prepareCall("{call dbms_stats.convert_raw_value(?,?)}"))
				  						{
			  								cs.setBytes(1, lowRaw);
				  							cs.registerOutParameter(2, Types.NUMERIC);
				  							cs.execute();
				  							result.put(ColumnAttributes.LOW_VALUE, cs.getLong(2));
	  
				  							cs.setBytes(1, highRaw);
				  							cs.registerOutParameter(2, Types.NUMERIC);
				  							cs.execute();
				  		 					result.put(ColumnAttributes.HIGH_VALUE, cs.getLong(2));
				  		 				}
			  						break;
			  		// Same two-step decoding as the NUMBER branch, but the bounds are read with
			  		// getDate and stored as java.sql.Date.
			  		case "DATE" : try (CallableStatement cs = connection.prepareCall("{call dbms_stats.convert_raw_value(?,?)}"))
			  						{
			  							cs.setBytes(1, lowRaw);
			  							cs.registerOutParameter(2, Types.DATE);
			  							cs.execute();
			  							result.put(ColumnAttributes.LOW_VALUE, cs.getDate(2));
			  							
			  							cs.setBytes(1, highRaw);
			  							cs.registerOutParameter(2, Types.DATE);
			  							cs.execute();
					 					result.put(ColumnAttributes.HIGH_VALUE, cs.getDate(2));
			  						}
			  						break;
			  		case "VARCHAR2" :
			  		case "CHAR" :
			  		case "VARCHAR" :
			  		case "NVARCHAR" :
			  		// All five character types share this branch and are decoded as VARCHAR
			  		// strings.
			  		case "NVARCHAR2" : try (CallableStatement cs = connection.prepareCall("{call dbms_stats.convert_raw_value(?,?)}"))
			  							{
								  			cs.setBytes(1, lowRaw);
					  						cs.registerOutParameter(2, java.sql.Types.VARCHAR);
					  						cs.execute();
					  						result.put(ColumnAttributes.LOW_VALUE, cs.getString(2));
					 
					  						cs.setBytes(1, highRaw);
					  						cs.registerOutParameter(2, java.sql.Types.VARCHAR);
					  						cs.execute();
							 				result.put(ColumnAttributes.HIGH_VALUE, cs.getString(2));
							 				
							 				// Unboxes the Long stored just above; it never needs a
							 				// null check because getLong never returns null.
							 				if ((Long)result.get(ColumnAttributes.NUM_DISTINCT) < MAX_CACHED_VALUES)
							 				{
							 					// The values come back in descending order and may
							 					// include a null, which the loop below drops.
							 					List<String> cachedValues = cacheColumnDistinctValues(connection, table, column);
							 					
							 					// Each non-null value is trimmed and followed by a
							 					// comma, and the final regex strips only the last
							 					// trailing comma. For example, "B ", null and "A"
							 					// become "B,A", and a column holding only nulls
							 					// yields an empty string.
							 					StringBuffer sb = new StringBuffer();
							 					for (String s :  cachedValues)
							 					{
							 						if (s != null)
							 						{
							 							sb.append(s.trim()+",");
							 						}
							 					}
							 					String commaDlimitedValues = sb.toString().replaceAll(",$", "");
							 					
							 					result.put(ColumnAttributes.CACHED_VALUES, commaDlimitedValues);
							 				}
							 				
			  						
			  							}
			  						break;
					 					  				
			  }
			}
		}	
		return result;
	}
	
	/*
	 * Generic function to get the database information. Placed here in order to place it in one place only.
	 */
	public static Map<OracleInfo, String> getDatabaseInfo(Connection connection) throws SQLException
	{
		// Each entry comes from its own query or metadata call. Any SQLException propagates, so
		// the caller gets either a full map or no map. For example, a 19.3 database reports
		// DATABASE_VERSION as "19.3".
		Map<OracleInfo, String> dbInfo = new HashMap<>();
		
		dbInfo.put(OracleInfo.DATABASE_VERSION, getOracleVersionFull(connection));
		dbInfo.put(OracleInfo.CONNECT_STRING, connection.getMetaData().getURL());
		dbInfo.put(OracleInfo.BUFFER_CACHE_SIZE, Long.toString(getBufferCacheSize(connection)));
		dbInfo.put(OracleInfo.SGA_SIZE, Long.toString(getSGASizeMB(connection)));
		dbInfo.put(OracleInfo.BLOCK_SIZE, Integer.toString(getBlockSize(connection)));
		dbInfo.put(OracleInfo.CPU_COUNT, Integer.toString(getCPUCount(connection)));
		dbInfo.put(OracleInfo.INSTANCE_COUNT, Integer.toString(getInstanceCount(connection)));
		
		return dbInfo;
	}

	/*
	 * Generate the DDL statement for an empty copy of a known table under a new name and execute it.
	 */
	public static void createEmptyTableCopy(Connection connection, String tableName, String newName) throws SQLException
	{
		// The copy's DDL is generated from the existing table's DDL with the name swapped. The
		// statement is closed in finally even if execution fails. DDL in Oracle commits
		// implicitly, so pending work on the connection is committed as well.
		logger.fine("Attempting to create new table. " +
		    "Old Table Name = " + tableName + ". " +
		    "New Table Name = " + newName);
			
		String ddl = getDDLForTable(connection, tableName, newName);
		
		logger.fine(ddl);
		
		Statement st = null;
		try
		{
			st = connection.createStatement();
			st.execute(ddl);
		}
		finally
		{
			hardClose(st);
		}
	}

	public static void createEmptyTableCopy(Connection connection, String tableName, String newName, String tablespace, boolean compress) throws SQLException
	{
		logger.fine("Attempting to create new table. " +
			    "Old Table Name = " + tableName + ". " +
			    "New Table Name = " + newName);
			
		// After the rename, every TABLESPACE "x" clause in the DDL is rewritten to the given
		// tablespace. For example, TABLESPACE "USERS" becomes TABLESPACE "DATA01" when tablespace
		// is DATA01, including clauses on partitions or LOBs.
		String ddl = getDDLForTable(connection, tableName, newName);
		
		//Replace table space by the one provided
		String ddl2 = ddl.replaceAll("TABLESPACE \"[^\"]*\"", "TABLESPACE \""+tablespace+"\"");
		
			
		logger.fine(ddl2);
			
		Statement st = null;
		try
		{
			st = connection.createStatement();
			st.execute(ddl2);
		}
		finally
		{
			hardClose(st);
		}
	}
		
		
	public static Map<String, String> getSequenceMetaData(Connection connection, String seqName) throws SQLException
	{
		// Keyed by user_sequences column names as the metadata reports them, with string values;
		// the name is upper-cased in SQL, and an unknown sequence leaves the map empty.
		Map<String, String> result = new HashMap();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			ps = connection.prepareStatement("select * from user_sequences where sequence_name = UPPER(?)");
			ps.setString(1, seqName);
			rs = ps.executeQuery();
	
			ResultSetMetaData meta = rs.getMetaData();
			int columnCount = meta.getColumnCount();
		
			while (rs.next())
			{
				for (int i = 1; i < columnCount + 1; i++)
				{
					String name = meta.getColumnName(i);
					String value = rs.getString(i);
					result.put(name, value);
				}
			}
		}
		finally
		{
			hardClose(ps);
			hardClose(rs);
		}
		
		return result;
	}
		
	public static int getSequenceInstanceOffset(Connection connection) throws SQLException
	{
		// Counts instances across the cluster. One instance keeps 1, 2 to 10 instances give 10,
		// and more than 10 give 100; for example, 4 instances give 10 and 12 give 100. A count of
		// 0 matches neither branch and returns 0.
		int result = 1;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			ps = connection.prepareStatement("select count(*) from GV$INSTANCE");
			rs = ps.executeQuery();
		
			if (rs.next())
			{
				result = rs.getInt(1);
			}
			
			//Offset is 10 for up to 10 instances and 100 above that
			if (result > 1 && result <=10)
			{
				result = 10;
			}
			else if (result >10)
			{	
				result = 100;
			}
		}
		finally
		{
			hardClose(ps);
			hardClose(rs);
		}
		
		return result;
	}
	
	

		
	public static String getDDLForTable(Connection connection, String tableName, String newName) throws SQLException
	{
		// Only the first match of the upper-cased old name is replaced, and the name is treated as
		// a regular expression. For example, CREATE TABLE "APP"."EMP" with newName emp_copy
		// becomes CREATE TABLE "APP"."EMP_COPY".
		String ddl = getDDLForTable(connection, tableName);
		String newddl = ddl.replaceFirst(tableName.toUpperCase(),newName.toUpperCase());
		return newddl;
	}
	
	public static String getDDLForTable(Connection connection, String tableName) throws SQLException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			// dbms_metadata.get_ddl looks the name up as given in the current schema and returns a
			// CLOB, which getString reads as text; the statement and result set are closed after
			// the return value is read.
			ps = connection.prepareStatement("select dbms_metadata.get_ddl('TABLE', ?) FROM DUAL");
			ps.setString(1, tableName);
			rs = ps.executeQuery();
			
			//First Row must exist
			rs.next();
			
			return rs.getString(1);
		}
		finally
		{
			hardClose(ps);
			hardClose(rs);
		}
	}
			
	
	public static Map<OracleColumnStatistic, Object> getColumnStatistic(Connection connection, String owner, String tableName, String columnName) throws SQLException
	{
	  Map<OracleColumnStatistic, Object> result = new HashMap();

	  // Passes null for partition, statistics table, statistics id and statistics owner, so the
	  // dictionary statistics are read. The STATREC out parameter must be registered for the call
	  // to bind, even though its value is not read. getLong and getDouble turn a null statistic
	  // into 0.
	  try (CallableStatement cs = connection.prepareCall("{call dbms_stats.get_column_stats(?,?,?,?,?,?,?,?,?,?,?,?)}"))
	  {
      cs.setString(1, owner);
      cs.setString(2, tableName);
      cs.setString(3, columnName);	
      cs.setNull(4, Types.NULL);
      cs.setNull(5, Types.NULL);
      cs.setNull(6, Types.NULL);
      cs.registerOutParameter(7, Types.NUMERIC);  				//NDV
      cs.registerOutParameter(8, Types.NUMERIC);				//Density
      cs.registerOutParameter(9, Types.NUMERIC);  				//Number of nulls
      cs.registerOutParameter(10, Types.STRUCT, "DBMS_STATS.STATREC");		//HIGH / LOW VALUES
      cs.registerOutParameter(11, Types.NUMERIC);				//Avg Col Len
      cs.setNull(12, Types.NULL);

      cs.execute();
            
      result.put(OracleColumnStatistic.DISTINCT_VAUES, cs.getLong(7));
      result.put(OracleColumnStatistic.DENSITY, cs.getDouble(8));
      result.put(OracleColumnStatistic.NO_OF_NULLS, cs.getLong(9));
      result.put(OracleColumnStatistic.AVERAGE_COLUMN_LENGTH, cs.getLong(11));
	  }
      return result;
	}

	
	
	public static Map<OracleTableStatistic, Object> getTableStats(Connection connection, String owner, String tableName) throws SQLException
	{
	    Map<OracleTableStatistic, Object> result = new HashMap();

	    // The out positions follow dbms_stats.get_table_stats: 6 rows, 7 blocks and 8 average row
	    // length are read, while 10 and 11 are registered but ignored. Owner and table are copied
	    // into the map so it can be passed straight to setTableStats.
	    CallableStatement cs = connection.prepareCall("{call dbms_stats.get_table_stats(?,?,?,?,?,?,?,?,?,?,?)}");

      cs.setString(1, owner);
      cs.setString(2, tableName);
      cs.setNull(3, Types.NULL);
      cs.setNull(4, Types.NULL);
      cs.setNull(5, Types.NULL);
      cs.registerOutParameter(6, Types.NUMERIC);
      cs.registerOutParameter(7, Types.NUMERIC);
      cs.registerOutParameter(8, Types.NUMERIC);
      cs.setNull(9, Types.NULL);
      cs.registerOutParameter(10, Types.NUMERIC);
      cs.registerOutParameter(11, Types.NUMERIC);
      
      cs.execute();
            
      result.put(OracleTableStatistic.OWNER_NAME, owner);
      result.put(OracleTableStatistic.TABLE_NAME, tableName);
      result.put(OracleTableStatistic.NUMBER_OF_ROWS, cs.getLong(6));
      result.put(OracleTableStatistic.NUMBER_OF_BLOCKS, cs.getLong(7));
      result.put(OracleTableStatistic.AVERAGE_ROW_LENGTH, cs.getLong(8));
      
      cs.close();
      
	  return result;
	}

	
	/*
	 * Sets the number of rows, blocks and average row length of a table
	 */	
	public static void setTableStats(Connection connection, Map<OracleTableStatistic, Object> stats) throws SQLException
	{
		((Long) stats.get(OracleTableStatistic.NUMBER_OF_ROWS)).longValue();

		// Needs OWNER_NAME and TABLE_NAME as Strings and the three count keys as Longs, which is
		// the shape getTableStats produces. A missing or differently typed entry fails with
		// NullPointerException or ClassCastException before anything is set.
		CallableStatement cs = connection.prepareCall("{call dbms_stats.set_table_stats(?,?,?,?,?,?,?,?)}");

		cs.setString(1, (String) stats.get(OracleTableStatistic.OWNER_NAME));
		cs.setString(2, (String) stats.get(OracleTableStatistic.TABLE_NAME));
		//Not supported at the moment
		cs.setNull(3, Types.VARCHAR);
		cs.setNull(4, Types.VARCHAR);
		cs.setNull(5, Types.VARCHAR);
		cs.setLong(6, ((Long) stats.get(OracleTableStatistic.NUMBER_OF_ROWS)).longValue());
		cs.setLong(7, ((Long) stats.get(OracleTableStatistic.NUMBER_OF_BLOCKS)).longValue());
		cs.setLong(8, ((Long) stats.get(OracleTableStatistic.AVERAGE_ROW_LENGTH)).longValue());

		cs.execute();
		cs.close();
	}
	
	
	public static Connection getConnection(String un, String pw, String cs)
	        throws SQLException, Error

	{

	  // Builds a fresh physical connection from user, password and URL, which the caller owns and
	  // must close. Auto-commit is off, so callers must commit their own DML, and FAN events are
	  // disabled for this connection.
	  OracleDataSource ods = new OracleDataSource();
	  ods.setUser(un);
	  ods.setPassword(pw);
	  ods.setURL(cs);
	  Properties connectionProperties = new Properties();
      connectionProperties.setProperty("autoCommit", "false");
	  connectionProperties.setProperty("oracle.jdbc.fanEnabled", "false");
	  ods.setConnectionProperties(connectionProperties);
	  Connection connection = ods.getConnection();
      return connection;
	  
	}

	public static boolean isValidConnection(String un, String pw, String cs)
	{
	  // Opens a connection only to test the credentials and closes it at once. Only SQLException
	  // maps to false; other runtime exceptions still propagate.
	  try (Connection connection = OracleUtilities.getConnection(un,pw, cs))
	  {
		return true;
	  }
	  catch (SQLException se)
	  {
	    return false;
	  } 
	}
	
	public static String getConnectionValidity(String un, String pw, String cs)
	{
	  // Same check as isValidConnection, but it returns "Valid" or the driver's error text so the
	  // reason for a failure can be shown.
	  try (Connection connection = OracleUtilities.getConnection(un,pw, cs))
	  {
		return "Valid";
	  }
	  catch (SQLException se)
	  {
	    return se.getMessage();
	  } 
	}
	
	public static int getOracleVersion(Connection connection) throws SQLException
	{
	  return connection.getMetaData().getDatabaseMajorVersion();
	}

	public static String getOracleVersionFull(Connection connection) throws SQLException
	{
	  // Joins the major and minor versions from two metadata calls; for example, 19 and 3 give
	  // "19.3".
	  return connection.getMetaData().getDatabaseMajorVersion() +"." +connection.getMetaData().getDatabaseMinorVersion();
	}
	
	
	
	/*
		Returns the unformmated table size (without pct free) in bytes for the tbale passed in.
	 */
	public static long getTableSize(Connection connection, String tableName) throws SQLException
	{
		
	  // Sums bytes of all table, partition and subpartition segments named after the table. The
	  // outer join plus nvl gives 0 for a table that has no segment yet. The table name is
	  // upper-cased, and the query must return a row.
	  long tableSize; 
	
	  try (PreparedStatement ps = connection.prepareStatement(
				" SELECT\n" +
	         "  nvl(ts.unformatted_size,0)  unformatted_size\n " +
	         "  FROM user_tables t ,\n" +
	         "  (SELECT segment_name,\n" +
	         "    SUM(s.bytes) unformatted_size\n " +
	         "    FROM user_segments s\n" +
	         "    WHERE s.segment_type IN ('TABLE', 'TABLE PARTITION', 'TABLE SUBPARTITION')\n" +
	         " GROUP BY s.segment_name\n" +
	         "  ) ts\n" +
	         "  WHERE t.table_name = ts.segment_name (+)\n" +
	         "  and t.table_name = UPPER(?) \n" +
	         "  order by ts.unformatted_size desc"))
	  {
		  ps.setString(1, tableName);
	
		  
		  try (ResultSet rs = ps.executeQuery())
		  {
		    rs.next();
		    tableSize =  rs.getLong(1);
		  }
	  }
	  return tableSize;
	}

		
	/* 
	  Returns Table Space Name for the table passed in as argument
	*/
	public static String getTablesTableSpace(Connection connection, String tableName) throws SQLException
	{
		//First check if the table is portioned
		if (isTablePartitioned(tableName, connection))
		{
			// Partitioned tables hold their tablespaces per partition, so the alphabetically
			// greatest one is returned; for example, partitions in DATA01 and DATA02 give DATA02.
			try (PreparedStatement ps = connection.prepareStatement("SELECT max(TABLESPACE_NAME)\nFROM   user_tab_partitions\n"+
					"where table_name = upper(?)"))
			{
				ps.setString(1, tableName);

				try (ResultSet rs = ps.executeQuery())
				{
					rs.next();
					return rs.getString(1);
				}
			}
		}
		else
		{
			// For an unpartitioned table the tablespace is read from user_tables, with the name
			// upper-cased.
			try (PreparedStatement ps = connection.prepareStatement("select TABLESPACE_NAME from user_tables where TABLE_NAME = UPPER(?)"))
			{
				ps.setString(1, tableName);

				try (ResultSet rs = ps.executeQuery())
				{
					rs.next();
					return rs.getString(1);
				}
			}
		}
	}

	
	public static long getRowCount (Connection connection, String tableName) throws SQLException
	{
	  // Counts rows exactly with a full COUNT(*). The name is spliced into the SQL text, so it may
	  // be schema-qualified, for example APP.ORDERS.
	  try (PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*) from "+tableName);
			  ResultSet rs = ps.executeQuery())
	  {
		  rs.next();
		  return rs.getLong(1);
	  }
	}
	
	
	public static Map<TableAttributes, Object> getTableAttributes(Connection connection, String tableName) throws SQLException
	{
	  // Uses the table name exactly as given, without UPPER. Statistics columns are null until the
	  // table is analysed, and getLong then stores 0; PARTITIONED and GLOBAL_STATS are kept as
	  // their dictionary strings.
	  try (PreparedStatement ps = connection.prepareStatement("Select TABLESPACE_NAME, NUM_ROWS, BLOCKS, AVG_ROW_LEN, PARTITIONED, GLOBAL_STATS from user_tables where table_name = ?"))
	   {
	       ps.setString(1, tableName);
	       
	       Map<TableAttributes, Object> result = new HashMap();
	       	          
	       try (ResultSet rs = ps.executeQuery())
	       {
	           rs.next();
	           
	           //Populate the HashMap
	           result.put(TableAttributes.TABLESPACE_NAME, rs.getString(1));
	           result.put(TableAttributes.NUM_ROWS, rs.getLong(2));
	           result.put(TableAttributes.BLOCKS, rs.getLong(3));
	           result.put(TableAttributes.AVG_ROW_LENGTH, rs.getLong(4));
	           result.put(TableAttributes.PARTITIONED, rs.getString(5));
	           result.put(TableAttributes.GLOBAL_STATS, rs.getString(6));
	          
	           return result;
	       } 
	   }
	}
	
	
	public static long getMaxVal(Connection connection, String tableName, String colName) throws SQLException
	 {
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			// Column and table are spliced into the SQL text. An empty table makes MAX return
			// NULL, which getLong reports as 0, so 0 does not distinguish an empty table.
			ps = connection.prepareStatement("SELECT MAX(" + colName + ") from " + tableName);
	  	  	rs = ps.executeQuery();
			rs.next();
			return rs.getLong(1);
		}
		finally
		{
			try {rs.close(); ps.close();} catch (Exception e){}
		}
	 }
	
	
	public static int getBlockSize(Connection connection) throws SQLException
	 {
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			// Divides the block size in bytes by 1024, so 8192 gives 8; the integer read drops any
			// fraction.
			ps = connection.prepareStatement("select value/1024 from v$parameter where name = 'db_block_size'");
	  	    rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
	  	  	
		}
		finally
		{
			try {rs.close(); ps.close();} catch (Exception e){}
		}
	 }
	
	public static int getCPUCount(Connection connection) throws SQLException
	 {
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			// v$parameter stores the value as text, which getInt converts to a number.
			ps = connection.prepareStatement("select value from v$parameter where name = 'cpu_count'");
	  	    rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
	  	  	
		}
		finally
		{
			try {rs.close(); ps.close();} catch (Exception e){}
		}
	 }
	
	public static int getInstanceCount(Connection connection) throws SQLException
	 {
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			// Counts V$INSTANCE, the instance this session is on, unlike
			// getSequenceInstanceOffset, which counts GV$INSTANCE across the cluster.
			ps = connection.prepareStatement("select count(1) from v$instance");
	  	  	rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
	  	  	
		}
		finally
		{
			try {rs.close(); ps.close();} catch (Exception e){}
		}
	 }
	
	
	public static long getBufferCacheSize(Connection connection) throws SQLException
	 {
	  // Reports the buffer cache in MB; for example, 1610612736 bytes gives 1536. If no row is
	  // returned, the result is 0.
	  try (PreparedStatement ps = connection.prepareStatement("select value/1024/1024 from v$sga where name = 'Database Buffers'");
			  ResultSet rs = ps.executeQuery())
	  {
		  Long result = 0l;
		  
		  if (rs.next())
		  {
		    result = rs.getLong(1);
		  }
		  
		  return result;
	  }
	 }
	
	public static long getSGASizeMB(Connection connection) throws SQLException
	 {
	  // Adds all SGA components and converts to MB; an absent row leaves 0.
	  try (PreparedStatement ps = connection.prepareStatement("select sum(value)/1024/1024 FROM v$sga");
			  ResultSet rs = ps.executeQuery())
	  {
		  Long result = 0l;
		  
		  if (rs.next())
		  {
		    result = rs.getLong(1);
		  }
		  
		  return result;
	  }
	 }

			

	
	public static boolean doesUserExist(Connection connection, String username) throws SQLException
	 {
	  PreparedStatement ps = null;
	  ResultSet rs = null;
	  try
	  {
	    // Compares the user name exactly, without UPPER (isUserLoggedOn upper-cases instead); the
	    // result is true when at least one row matches.
	    ps = connection.prepareStatement("select 'true' from dba_users where username = ?");
	    ps.setString(1, username);
	    rs = ps.executeQuery();
	    return rs.next();
	  }
	  finally
	  {
		try {rs.close(); ps.close();} catch (Exception e){}
	  }
	 }
	
	public static boolean doesTablespaceExist(Connection connection, String tablespace) throws SQLException
	 {
	  PreparedStatement ps = null;
	  ResultSet rs = null;
	  try
	  {
	    // Compares the tablespace name exactly, without UPPER; the result is true when at least
	    // one row matches.
	    ps = connection.prepareStatement("select 'true' from dba_tablespaces where TABLESPACE_NAME = ?");
	    ps.setString(1, tablespace);
	    rs = ps.executeQuery();
	    return rs.next();
	  }
	  finally
	  {
		try {rs.close(); ps.close();} catch (Exception e){}
	  }
	 }
	
	
	
	public static Connection getConnection() throws Exception 
	{
		Connection connection = null;
		// Takes the driver's default connection, which is meant for code running inside the
		// database's own Java VM, rather than opening a new network connection.
		OracleDriver ora = new OracleDriver();
		connection =  ora.defaultConnection();
		return connection;
	}

	/*
	 * Takes an instance of Connection and sets the module info
	 */
	public static void setModuleInfo(Connection conn, String moduleName) throws SQLException
	{
			// Sets the session's MODULE, as shown in V$SESSION, and clears the action by passing
			// null.
			CallableStatement cs = conn.prepareCall("{call dbms_application_info.set_module(?, null)}");
			cs.setString(1, moduleName);

		    cs.execute();
		    cs.close();
	}  	
	
	/*
	 * Takes an instance of Connection and sets the client info
	 */
	public static void setClientInfo(Connection conn, String clientInfo) throws SQLException
	{
			// Sets the session's CLIENT_INFO field, visible in V$SESSION, for the lifetime of the
			// session or until it is changed.
			CallableStatement cs = conn.prepareCall("{call dbms_application_info.set_client_info(?)}");
			cs.setString(1, clientInfo);

		    cs.execute();
		    cs.close();
	}  	
	
	
	
	/*
	 * Returns a list of names for tables owned by the user
	 */
	public static List<String> getTables(Connection conn) throws Exception
	{
		// Lists the current schema's tables; with no ORDER BY the order is whatever the database
		// returns.
		String st = "select table_name from user_tables";
		try (PreparedStatement pst = conn.prepareStatement(st);
				ResultSet rs = pst.executeQuery())
		{
			List<String> result = new ArrayList();
			while (rs.next())
			{
				result.add(rs.getString(1)); 
			}
			return result;
		}
	}
	
	public static boolean isUserLoggedOn(Connection dbaconnection, String username) throws SQLException
	{
		
		boolean result = false;
		// Upper-cases the name and returns true when at least one session of that user exists. The
		// connection must be able to read V$SESSION.
		String sql = "select 'true' from V$SESSION where username = upper(?)";
		try (PreparedStatement pst = dbaconnection.prepareStatement(sql))
		{
			pst.setString(1, username);
			try (ResultSet rs = pst.executeQuery())
			{
				if (rs.next())
				{
					result = true;
				}
			}
		}
		return result;
	}

	public static String getColumnType(String tableName, String colName, Connection conn) throws SQLException
	{
		// Upper-cases both names and falls back to "Unknown" rather than null when the column does
		// not exist.
		String colSt = "select data_type from user_tab_columns where table_name = UPPER(?) and  column_name = UPPER(?)";
		try (PreparedStatement pst = conn.prepareStatement(colSt))
		{
			pst.setString(1, tableName);
			pst.setString(2, colName);
			try (ResultSet rs = pst.executeQuery())
			{
				if (rs.next())
				{
					return rs.getString(1);
				}
			}
		}
		return "Unknown";
	}

	
	public static List<String> getColumns(String tableName, Connection connection) throws SQLException
	{
	  List<String> result = new ArrayList();
	  
	  // No ORDER BY, so the names are not guaranteed to come back in column position order.
	  String colSt = "SELECT user_tab_columns.column_name\n" +
		  	  	  	  "FROM user_tab_columns\n" +
		  	  	  	  "WHERE user_tab_columns.TABLE_NAME = UPPER(?)";
	  
	  ResultSet rs = null;
	  PreparedStatement ps = null;

	  try
	  {
		ps = connection.prepareStatement(colSt);
		ps.setString(1, tableName);
		rs = ps.executeQuery();
		
		while (rs.next())
		{
		  result.add(rs.getString(1));
		}
	  }
	  finally
	  {
		hardClose(rs); hardClose(ps);
	  }
	  return result;
	}
	
	
	public static boolean isTablePartitioned(String tableName, Connection connection) throws SQLException
	{
		boolean result = false;
		
		// True only when the table exists in the current schema and is marked partitioned; an
		// unknown table gives false.
		String isTablePartitionedSt = "select 'true' from user_tables where table_name = upper(?) and partitioned = 'YES'";
		
	    ResultSet rs = null;
	    PreparedStatement ps = null;
	    
		try 
		{
  	       ps = connection.prepareStatement(isTablePartitionedSt);
  	       ps.setString(1, tableName);
	       rs = ps.executeQuery();
    		if (rs.next()) { result = true; }
		}
		finally
		{
		  hardClose(rs); hardClose(ps);
		}
		return result;

	}
	
	
	public static List<String> getTableOrPartitions(String tableName, Connection conn) throws SQLException
	{
		List<String> result = new ArrayList();
		
		String tablePatitionsSt = "select partition_name from user_tab_partitions where table_name = upper(?)";
		// The partition statement is prepared before the check and closed after either branch. An
		// unpartitioned or unknown table yields a single-element list holding the name exactly as
		// passed.
		PreparedStatement tpst = conn.prepareStatement(tablePatitionsSt);
		tpst.setString(1, tableName);
		//Return List of partitions if partitioned table, else just add name of table
		if (isTablePartitioned(tableName, conn))
		{
	    	//Table is partitioned, return partition names
			ResultSet rs2 = tpst.executeQuery();
			while (rs2.next()) { result.add(rs2.getString(1)); }
			rs2.close();
		}	
		else
		{
			result.add(tableName);
		}
		tpst.close();
		return result;
	}
	
	
	
	public static boolean isIndexPartitioned(String indexName, Connection conn) throws SQLException
	{
		boolean result = false;

		// True only for an index in the current schema marked partitioned; an unknown index gives
		// false.
		String isPartSt = "select 'true' from user_indexes where index_name = upper(?) and partitioned = 'YES'";
		try (PreparedStatement ipst = conn.prepareStatement(isPartSt))
		{
			ipst.setString(1, indexName);
			try (ResultSet rs = ipst.executeQuery())
			{
				if (rs.next()) { result = true; } 
			}
		}
		return result;
	}
	
	
	
	/*
	 * Caches the key/value column pairs of a table into the given hash map
	 */
	public static void cacheTable (Connection conn, String table, String key, String value, HashMap hashMap) throws SQLException
	{
	  ResultSet rs = null;
	  PreparedStatement ps = null;
	  
	  try
	  {
	    // key and value are column expressions spliced into the SQL. Both are read as strings, and
	    // when a key repeats, the row read later overwrites the earlier one; with no ORDER BY,
	    // which value wins is not fixed.
	    ps = conn.prepareStatement("select "+key+", "+value+"  from "+table);
	    rs = ps.executeQuery();
		while (rs.next())
		{
	      String keyVal = rs.getString(1);
		  String valVal = rs.getString(2);
		  hashMap.put(keyVal, valVal);
		}
	  }
	  finally
	  {
		hardClose(rs); hardClose(ps);
	  }
	}

	public static HashMap cacheTable (Connection conn, String table, String key, String value) throws SQLException
	{
	  // Same query and duplicate-key behaviour as the overload above, but the pairs go into a new
	  // map that is returned.
	  HashMap result = new HashMap();
	  
	  PreparedStatement ps = null;
	  ResultSet rs = null;
	  
	  try
	  {
	    ps = conn.prepareStatement("select "+key+", "+value+"  from "+table);
	    rs = ps.executeQuery();
		while (rs.next())
		{
	      String keyVal = rs.getString(1);
		  String valVal = rs.getString(2);
		  result.put(keyVal, valVal);
		}
	  }
	  finally
	  {
		hardClose(rs); hardClose(ps);
	  }
	  return result;
	}

	
	
	/*
	 * Returns a string containing the data of the table passed in.
	 */
	public static String getTableData (Connection conn, String table, String delimitor) throws SQLException
	{
	  StringBuffer sb = new StringBuffer();
	  PreparedStatement ps = null;
	  ResultSet rs = null;
	  // Dates and timestamps are written in the UK medium date-time style, independent of the
	  // default locale.
	  DateFormat dFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.UK);
	  
	  try
	  {
	    ps = conn.prepareStatement("select *  from "+table);
	    rs = ps.executeQuery();
	    int columnCount = rs.getMetaData().getColumnCount();
	    
	    ((OracleConnection)conn).setSessionTimeZone("Greenwich");
	    
	    // Just above, the session time zone was switched to Greenwich on the caller's connection.
	    // The change remains after return, and the cast needs an OracleConnection.
	    ResultSetMetaData metaData = rs.getMetaData();
	    
	    while (rs.next()) 
	    {
	      // Every column, the last included, is followed by the delimiter, and each row ends with
	      // a newline. For example, the row (1, say "hi", NULL) with ";" becomes 1;"say 'hi'";;
	      // followed by a newline.
	      for(int i = 1; i < columnCount+1; i++)
	      {
	    	String colType = metaData.getColumnTypeName(i);
	    	
	    	// A null column writes nothing, but still gets its delimiter, so the field positions
	    	// stay aligned.
	    	if (rs.getString(i) != null)
	    	{
	    		// TIMESTAMP WITH TIME ZONE and similar types also start with TIMESTAMP and take
	    		// this formatted branch.
	    		if (colType.equals("DATE") || colType.startsWith("TIMESTAMP"))
	    			{
	    			  sb.append(dFormat.format(rs.getTimestamp(i)));
	    			}
	    		else if (colType.equals("VARCHAR2"))
	    		{
	    		  // VARCHAR2 values are wrapped in double quotes, and any inner double quote
	    		  // becomes a single quote so it cannot end the field early.
	    		  sb.append("\"").append(rs.getString(i).replace('"', '\'')).append("\"");
	    		}
	    		else
	    		{
	    		  sb.append(rs.getString(i));
	    		}
	    	}
	        sb.append(delimitor);
	      }
	      sb.append("\n");
	    }
	  }
	  finally
	  {
		hardClose(rs); hardClose(ps);
	  }
	  return sb.toString();
	}

	
	
	public static byte[] getTableByteData (Connection conn, String table, String delimitor) throws SQLException, IOException
	{
	  byte[] result = null;
		
	  PreparedStatement ps = null;
	  ResultSet rs = null;
	  DataOutputStream output = null;
	  try
	  {
	    ps = conn.prepareStatement("select *  from "+table);
	    rs = ps.executeQuery();
	    
	    ByteArrayOutputStream bao = new ByteArrayOutputStream();
	    output = new DataOutputStream(bao);
	    int columnCount = rs.getMetaData().getColumnCount();
	    
	    while (rs.next()) 
	    {
	      for ( int i = 0; i < columnCount; i++)
	      {
	    	// writeChars emits each character as two big-endian bytes; for example, "ab" plus ","
	    	// is 6 bytes. A null column is concatenated as the text "null".
	    	output.writeChars(rs.getString(i + 1) + delimitor);
	      }
	      output.writeChars("\n");
	    }
	    // The bytes are taken before the stream is closed in finally; with no rows the result is
	    // an empty array.
	    result = bao.toByteArray();
	  }
	  finally
	  {
		if (output != null) output.close();
		hardClose(rs); hardClose(ps);
	  }
	  return result;
	}

	
	public static List<String> cacheTable(Connection conn, String table, String columName) throws SQLException
	{
	  List<String> result = new ArrayList();
	  
	  PreparedStatement ps = null;
	  ResultSet rs = null;
	  
	  // Returns one column's values in query order, with nulls kept as null elements.
	  ps = conn.prepareStatement("select "+columName+"  from "+table);
	  rs = ps.executeQuery();
	  
	  while (rs.next())
	  {
	   String valVal = rs.getString(1);
	   result.add(valVal);
	  }
	  rs.close(); 
	  ps.close();
	  
	  return result;
	}
	
	public static List<String> cacheColumnDistinctValues(Connection conn, String table, String columName) throws SQLException
	{
	  List<String> result = new ArrayList();
	  
	  PreparedStatement ps = null;
	  ResultSet rs = null;
	  
	  // Distinct values in descending order; Oracle puts nulls first when sorting descending.
	  ps = conn.prepareStatement("select distinct "+columName+"  from "+table+" order by "+columName+" desc");
	  rs = ps.executeQuery();
	  
	  while (rs.next())
	  {
	   String valVal = rs.getString(1);
	   result.add(valVal);
	  }
	  rs.close(); 
	  ps.close();
	  
	  return result;
	}

	private static void hardClose(PreparedStatement ps)
	{
	  // Swallows every exception, including the NullPointerException from a null argument, so
	  // callers can pass resources that were never opened.
	  try {ps.close(); } catch (Exception e){}
	}

	private static void hardClose(ResultSet rs)
	{
	  try {rs.close(); } catch (Exception e){}
	}

	private static void hardClose(Statement st)
	{
	  try {st.close(); } catch (Exception e){}
	}	
	
	public static void recursiveDeleteOnShutdownHook(final Path path) 
	{
	    // Each call registers another shutdown hook. The walk deletes files as it visits them and
	    // each directory only after its contents, and any I/O failure ends the hook with a
	    // RuntimeException.
	    Runtime.getRuntime().addShutdownHook(new Thread(
	        () -> {
	            try {
	                Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
	                    @Override
	                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
	                        Files.delete(file);
	                        return FileVisitResult.CONTINUE;
	                    }

	                    @Override
	                    public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
	                        if (e == null) {
	                            Files.delete(dir);
	                            return FileVisitResult.CONTINUE;
	                        } else {
	                            throw e;
	                        }
	                    }
	                });
	            } catch (IOException e) {
	                throw new RuntimeException("Failed to delete " + path, e);
	            }
	        }));
	}
	
private static boolean testJCE() {
		
		int maxKeySize = 0;
		try {
			// With an unlimited crypto policy this returns Integer.MAX_VALUE; if AES is missing,
			// the size stays 0.
			maxKeySize = javax.crypto.Cipher.getMaxAllowedKeyLength( "AES" );
		} catch (NoSuchAlgorithmException e) {
		    //Not going to look at the message, just test the amount
		}
			
		// Only key lengths above 128 bits count as extended support, so a 128-bit limit fails the
		// check.
		return maxKeySize > 128;
	}


public static void setupSecureOracleCloudProperties(String passwd, String credentialsLocation) throws RuntimeException
{
	try
	{
		// The checks and steps run in order, and the shutdown hook is registered before any file
		// is written, so the temporary directory is removed at exit even if a later step throws.
		if (!testJCE()) {
			throw new RuntimeException("Extended JCE support is not installed.");
		}
		Path tmp = Files.createTempDirectory("oracle_cloud_config");
		Path origfile = Paths.get(credentialsLocation);
		//arrange for the temp files to be deleted on shutdown
	    recursiveDeleteOnShutdownHook(tmp);
	    Path pzip = tmp.resolve("temp.zip");
	    Files.copy(origfile, pzip);
		ZipFile zf = new ZipFile(pzip.toFile());
		Enumeration<? extends ZipEntry> entities = zf.entries();
		while  (entities.hasMoreElements()) {
			ZipEntry entry = entities.nextElement();		
			//extract each element to the temp directory
			String name = entry.getName();
			// Each entry name is resolved and normalized against the temporary directory. A name
			// that resolves outside it, such as ../x, aborts with an IOException, which becomes a
			// RuntimeException below.
			Path p = tmp.resolve(name).normalize();
			if (!p.startsWith(tmp)) {
				throw new IOException("Credentials entry outside its folder: " + name);
			}
            // Entries are copied one by one into the temporary directory; Files.copy does not
            // overwrite, so an entry whose target already exists fails.
            Files.copy(zf.getInputStream(entry), p);
		}
		String pathToWallet = tmp.toFile().getAbsolutePath();
		// These are JVM-wide system properties, so they affect every later connection in the
		// process, not just one.
		System.setProperty("oracle.net.tns_admin", pathToWallet);
		System.setProperty("oracle.net.ssl_server_dn_match", "true");
		System.setProperty("oracle.net.ssl_version", "1.2");
		//read the wallet
		oracle.security.pki.OracleWallet caWallet = new oracle.security.pki.OracleWallet();
		caWallet.open(pathToWallet, null);
		//copy all the certificates from the cloud wallet to the java keystores
		char[] keyAndTrustStorePasswd = oracle.security.pki.textui.OraclePKIGenFunc.getCreatePassword(passwd, false);
		oracle.security.pki.OracleWallet jksK = caWallet.migratePKCS12toJKS(keyAndTrustStorePasswd, 1);		
		oracle.security.pki.OracleWallet jksT = caWallet.migratePKCS12toJKS(keyAndTrustStorePasswd, 2);
		//save the trust and key stores
		String trustPath = pathToWallet +"/sqlclTrustStore.jks";
		String  keyPath = pathToWallet +"/sqlclKeyStore.jks";
		// Both stores sit inside the temporary directory, so the shutdown hook deletes them with
		// it.
		jksT.saveAs( trustPath );
		jksK.saveAs( keyPath ); 
			
		//set the standard properties
		System.setProperty("javax.net.ssl.trustStore", trustPath);
		// Points the standard JSSE properties at the saved stores, with passwd as their password.
		System.setProperty("javax.net.ssl.trustStorePassword", passwd);	
		System.setProperty("javax.net.ssl.keyStore", keyPath);
		System.setProperty("javax.net.ssl.keyStorePassword", passwd);
		//Add standard orale pki provider
		Security.addProvider( new oracle.security.pki.OraclePKIProvider() );
			
	}
	catch(IOException e)
	{
		// Any I/O failure is logged at FINE with the credentials path, then rethrown unchecked.
		logger.fine(String.format("Unable to open and process the credentials file %s.", credentialsLocation));
		throw new RuntimeException(e);
	}
}	

	
}
