/*
 * Target of JAXB unmarshalling for the configuration file: fields are bound directly by element
 * name, and the getters are the only way the program reads them.
 */
package com.ixnora.monitordb.jaxb;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/*
 * Root of a MonitorDB configuration file: the connection details and the monitored SQL statements.
 */
@XmlRootElement(name = "MonitorDBConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorDBConfig {

	@XmlElement(name = "ConnectionDetails", required = true)
	private ConnectionDetails connectionDetails;

	/**
	 * One entry per repeated MonitoredSQL element; with none the list stays empty and no chart is
	 * built.
	 */
	@XmlElement(name = "MonitoredSQL")
	private List<MonitoredSQL> monitoredSQL = new ArrayList<MonitoredSQL>();

	public ConnectionDetails getConnectionDetails() {
		return connectionDetails;
	}

	public List<MonitoredSQL> getMonitoredSQL() {
		return monitoredSQL;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ConnectionDetails {

		@XmlElement(name = "UserName")
		private String userName;

		@XmlElement(name = "Password")
		private String password;

		/**
		 * The JDBC URL passed to DriverManager.getConnection together with the user name and
		 * password.
		 */
		@XmlElement(name = "ConnectString", required = true)
		private String connectString;

		public String getUserName() {
			return userName;
		}

		public String getPassword() {
			return password;
		}

		public String getConnectString() {
			return connectString;
		}
	}
}
