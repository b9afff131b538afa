package com.obroto.valo.script.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A period to rate, with the properties that the valuation copies onto it, such as the PoD's
 * subscribed power and FTA or the tariffs of the rate row.
 */
public class PeriodDto {

	private Date startDate;
	private Date endDate;
	private Map<String, Object> properties;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Null when the period has no properties yet.
	 */
	public Object getPropertyNullSafe(String key) {
		return properties == null ? null : properties.get(key);
	}

	public void setPropertyNullSafe(String key, Object value) {
		if (properties == null) {
			properties = new HashMap<>();
		}
		properties.put(key, value);
	}

	/**
	 * The two dates, for example "01-01-2023 - 31-01-2023". It ends the ERR_VAL_206 message.
	 */
	@Override
	public String toString() {
		return ObrotoValoConstants.sdf.format(startDate) + " - " + ObrotoValoConstants.sdf.format(endDate);
	}
}
