/*
 * sssid alone identifies a shop, while ssuid with a name describes one; each constructor leaves
 * the other fields null.
 */
package org.garlelor.zontek.sendshop.models;

public class Shop
{
	public String sssid;
	private String ssuid;
	private String name;

	public Shop(String sssid)
	{
		this.sssid = sssid;
	}

	public Shop(String ssuid, String name)
	{
		this.ssuid = ssuid;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
