/*
 * One shop item, as sent to addItem and read back from getItems: ids, display name, file name,
 * size and type held as strings, two int values and a list of tags.
 */
package org.garlelor.zontek.sendshop.models;

import java.util.List;

public class Item
{
	private String sstid;
	private String sssid;
	private String name;
	private String fname;
	/**
	 * Held as display text, not as a number: AppTest shows a 16-byte file as 16 Bytes, and
	 * ViewItemsAdapter prints the value unchanged.
	 */
	private String fsize;
	private String ftype;
	private int ptype;
	private int pval;
	private List<String> tags;

	public String getSstid()
	{
		return sstid;
	}

	public String getSssid()
	{
		return sssid;
	}

	public void setSssid(String sssid)
	{
		this.sssid = sssid;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setFname(String fname)
	{
		this.fname = fname;
	}

	public String getFsize()
	{
		return fsize;
	}

	public void setFsize(String fsize)
	{
		this.fsize = fsize;
	}

	public String getFtype()
	{
		return ftype;
	}

	public void setFtype(String ftype)
	{
		this.ftype = ftype;
	}

	public void setPtype(int ptype)
	{
		this.ptype = ptype;
	}

	public void setPval(int pval)
	{
		this.pval = pval;
	}

	public void setTags(List<String> tags)
	{
		this.tags = tags;
	}
}
