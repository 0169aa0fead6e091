/*
 * Mutable holder for one public Date, which stays null until a caller assigns it.
 */
package com.mimero.wirelessusgkit.view;

import java.util.Date;

public class DateHolder {
	public Date date;

	public DateHolder() {
	}

}
