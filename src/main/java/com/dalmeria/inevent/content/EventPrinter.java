/*
 * Holds an event's printing and search settings as an ORMLite row keyed by eventID. Values come
 * from a JSON object, from the fixed defaults in placeholder, or from the database. fromBD returns
 * the first stored row or else the defaults, and saveToBD inserts or replaces the row with the
 * same eventID through the DAO that DatabaseHelper caches.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

public class EventPrinter extends AbstractModel {

	/**
	 * Primary key, so saving an object with an eventID that is already stored replaces that row
	 * instead of adding one.
	 */
	@DatabaseField(id = true)
	private int eventID;
	@DatabaseField
	private String type;
	@DatabaseField
	private String align;
	@DatabaseField
	private String titleField;
	@DatabaseField
	private String subtitleField;
	@DatabaseField
	private String extraField;
	@DatabaseField
	private String searchField;
	/**
	 * Each boolean below is set from JSON as true only when its value is exactly "1"; any other
	 * string gives false.
	 */
	@DatabaseField
	private boolean searchParcial;
	@DatabaseField
	private boolean capslock;
	@DatabaseField
	private boolean form;
	@DatabaseField
	private boolean search;
	public static final String TAG = "EventPrinter";
	public static final String ID_FIELD_NAME = "eventID";

	public EventPrinter() {
	}
	
	/**
	 * Reads fields in order and stops at the first exception. A non-numeric eventID such as "abc"
	 * makes parseInt throw, leaving every field at its default of 0, null or false. A value of
	 * "12" gives eventID 12, and reading continues with the remaining fields.
	 */
	public EventPrinter(JsonObject printer) {
		super();
		try {
			this.eventID = Integer.parseInt(getWithEH(printer, ID_FIELD_NAME));
			this.type = getWithEH(printer, "type");
			this.align = getWithEH(printer, "align");
			this.titleField = getWithEH(printer, "title");
			this.subtitleField = getWithEH(printer, "subtitle");
			this.extraField = getWithEH(printer, "extra");
			this.searchField = getWithEH(printer, "searchField");
			this.searchParcial = getWithEH(printer, "searchParcial").equals("1");
			this.capslock = getWithEH(printer, "capslock").equals("1");
			this.form = getWithEH(printer, "form").equals("1");
			this.search = getWithEH(printer, "search").equals("1");
		} catch (Exception e) {
			// Missing or malformed fields leave the remaining values unset
		}
	}

	/**
	 * Defaults used when nothing is stored; eventID is left at 0, and only search starts true.
	 */
	public static EventPrinter placeholder() {
		EventPrinter printer = new EventPrinter();
		printer.setType("1110");
		printer.setAlign("center");
		printer.setTitleField("name");
		printer.setSubtitleField("role");
		printer.setExtraField("company");
		printer.setSearchField("email");
		printer.setSearchParcial(false);
		printer.setCapslock(false);
		printer.setForm(false);
		printer.setSearch(true);
		return printer;
	}

	public int getEventID() {
		return this.eventID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String pos) {
		this.type = pos;
	}

	public String getTitleField() {
		return this.titleField;
	}

	public void setTitleField(String titleField) {
		this.titleField = titleField;
	}

	public String getSubtitleField() {
		return this.subtitleField;
	}

	public void setSubtitleField(String subtitleField) {
		this.subtitleField = subtitleField;
	}

	public String getAlign() {
		return this.align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getExtraField() {
		return this.extraField;
	}

	public void setExtraField(String extraField) {
		this.extraField = extraField;
	}

	public String getSearchField() {
		return this.searchField;
	}

	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public boolean isSearchParcial() {
		return this.searchParcial;
	}

	public void setSearchParcial(boolean searchParcial) {
		this.searchParcial = searchParcial;
	}

	public boolean isCapslock() {
		return this.capslock;
	}

	public void setCapslock(boolean capslock) {
		this.capslock = capslock;
	}

    public boolean isForm() {
        return this.form;
    }

    public void setForm(boolean form) {
        this.form = form;
    }

    public boolean isSearch() {
        return this.search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

	/**
	 * Returns the first row queryForAll yields, whatever its eventID. An empty table or a
	 * SQLException gives the defaults from placeholder, so the result is never null.
	 */
	public static EventPrinter fromBD(Context context) {
		DatabaseHelper dh = ContentHelper.getDbHelper(context);
		try {
			Dao<EventPrinter, Integer> eventPrinterDao = dh.getEventPrinterDao();
			List<EventPrinter> eventPrinterList = eventPrinterDao.queryForAll();
			if (eventPrinterList != null && eventPrinterList.size() > 0) {
				return eventPrinterList.get(0);
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return placeholder();
	}
	
	/**
	 * Inserts this object or updates the stored row with the same eventID; a SQLException is
	 * printed and not reported to the caller.
	 */
	public void saveToBD(Context context) {
		DatabaseHelper dh = ContentHelper.getDbHelper(context);
		try {
			Dao<EventPrinter, Integer> eventPrinterDao = dh.getEventPrinterDao();
			eventPrinterDao.createOrUpdate(this);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}

}
