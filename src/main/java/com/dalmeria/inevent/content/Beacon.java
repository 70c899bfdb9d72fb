/*
 * Beacon record stored through ORMLite with beaconID as its key and filled from a Gson object.
 * Besides plain accessors, it compares a Wi-Fi MAC against its stored address and puts a user's
 * details into the placeholders of its extra text.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

public class Beacon extends AbstractModel
{
	@DatabaseField(id = true)
	private int beaconID;
	@DatabaseField
	private int beaconActionID;
	@DatabaseField
	private String serial;
	@DatabaseField
	private String bleAddress;
	@DatabaseField
	private String wifiAddress;
	@DatabaseField
	private int iBeaconMinor;
	@DatabaseField
	private int range;
	@DatabaseField
	private String extra;
	@DatabaseField
	private boolean active = false;
	@DatabaseField
	private boolean registered = false;

	public Beacon()
	{
	}

	public Beacon(JsonObject object)
	{
		// A missing numeric key gives an empty string that Integer.parseInt rejects, so beaconID,
		// beaconActionID, iBeaconMinor and range must all be present.
		this.beaconID = Integer.parseInt(getWithEH(object, "beaconID"));
		this.beaconActionID = Integer.parseInt(getWithEH(object, "beaconActionID"));
		this.serial = getWithEH(object, "serial");
		this.bleAddress = getWithEH(object, "bleAddress");
		this.wifiAddress = getWithEH(object, "wifiAddress");
		this.iBeaconMinor = Integer.parseInt(getWithEH(object, "iBeaconMinor"));
		this.range = Integer.parseInt(getWithEH(object, "range"));
		this.extra = getWithEH(object, "extra");
		// Only the exact string "1" counts as true. "true", "0" or a missing key all give false.
		this.active = getWithEH(object, "active").equals("1");
		this.registered = getWithEH(object, "registered").equals("1");
	}

	public int getBeaconID()
	{
		return beaconID;
	}

	public void setBeaconID(int beaconID)
	{
		this.beaconID = beaconID;
	}

	public int getBeaconActionID()
	{
		return beaconActionID;
	}

	public void setBeaconActionID(int beaconActionID)
	{
		this.beaconActionID = beaconActionID;
	}

	public String getSerial()
	{
		return serial;
	}

	public void setSerial(String serial)
	{
		this.serial = serial;
	}

	public String getBleAddress()
	{
		return bleAddress;
	}

	public void setBleAddress(String bleAddress)
	{
		this.bleAddress = bleAddress;
	}

	public String getWifiAddress()
	{
		return wifiAddress;
	}

	public void setWifiAddress(String wifiAddress)
	{
		this.wifiAddress = wifiAddress;
	}

	public boolean equalsWifiMac(String wifiMac)
	{
		// The comparison ignores case and surrounding whitespace, so " AA:BB " matches "aa:bb".
		return wifiMac.toLowerCase().trim().equals(wifiAddress.toLowerCase().trim());
	}

	public int getiBeaconMinor()
	{
		return iBeaconMinor;
	}

	public void setiBeaconMinor(int iBeaconMinor)
	{
		this.iBeaconMinor = iBeaconMinor;
	}

	/** Aplica a tag de \{\{.*\}\}.  */
	public String getExtra(Person user)
	{
		// The name, role, company and headline tags are replaced with the user's values. With a
		// null user the text comes back unchanged, tags included.
		if(user != null)
		{
			return extra.replace("{{name}}", user.getName()).replace("{{role}}", user.getRole()).replace("{{company}}", user.getCompany()).replace("{{headline}}", user.getHeadline());
		}
		return extra;
	}

	public void setExtra(String extra)
	{
		this.extra = extra;
	}

	public int getRange()
	{
		return range;
	}

	public void setRange(int range)
	{
		this.range = range;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isRegistered()
	{
		return registered;
	}

	public void setRegistered(boolean registered)
	{
		this.registered = registered;
	}
}
