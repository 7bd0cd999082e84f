/*
 * Body of an addItemRequest call: the shop, user and item ids, each set separately and sent as
 * fields.
 */
package org.garlelor.zontek.sendshop.models;

public class AddItemRequestRequest
{
	private String sssid;
	private String ssuid;
	private String sstid;

	public void setSssid(String sssid)
	{
		this.sssid = sssid;
	}

	public void setSsuid(String ssuid)
	{
		this.ssuid = ssuid;
	}

	public void setSstid(String sstid)
	{
		this.sstid = sstid;
	}
}
