/*
 * Serializable record holding a name, an id, a date and an int, which start as empty strings, the
 * current time and zero. setPatientId and getPatientId use the description field, and setGender
 * and getGender use the count field.
 */
package com.mimero.wirelessusgkit.view;

import java.io.Serializable;
import java.util.Date;

public class RecordItem implements Serializable {
	protected String name;
	protected String description;
	protected Date date;
	protected int count;

	public RecordItem() {
		name = new String("");
		description = new String("");
		date = new Date();
		count = 0;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPatientId(String desc) {
		description = desc;
	}

	public String getPatientId() {
		return description;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}

	public void setGender(int cnt) {
		count = cnt;
	}

	public int getGender() {
		return count;
	}
}
