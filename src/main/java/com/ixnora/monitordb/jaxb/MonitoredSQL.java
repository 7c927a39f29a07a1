package com.ixnora.monitordb.jaxb;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/*
 * One monitored SQL statement: each row it returns is a category (name, value, colour).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitoredSQL {

	@XmlElement(name = "Description")
	private String description;

	@XmlElement(name = "SQL", required = true)
	private String sql;

	/* seconds */
	@XmlElement(name = "RefreshRate")
	private Integer refreshRate;

	/* "Stacked" or "Line" */
	@XmlElement(name = "ChartType")
	private String chartType;

	@XmlElement(name = "SizeRatio")
	private Float sizeRatio;

	public String getDescription() {
		return description;
	}

	public String getSQL() {
		return sql;
	}

	public Integer getRefreshRate() {
		return refreshRate;
	}

	public String getChartType() {
		return chartType;
	}

	public Float getSizeRatio() {
		return sizeRatio;
	}
}
