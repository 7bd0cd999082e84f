/*
 * Reply to getShops: a state code and a list of Shop records.
 */
package org.garlelor.zontek.sendshop.models;

import java.util.List;

public class GetShopsResponse
{
	private int state;
	private List<Shop> shops;

	public int getState()
	{
		return state;
	}

	public List<Shop> getShops()
	{
		return shops;
	}
}
