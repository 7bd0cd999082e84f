/*
 * Reply to getItems: a state code and a list of Item records.
 */
package org.garlelor.zontek.sendshop.models;

import java.util.List;

public class GetItemsResponse
{
	private int state;
	private List<Item> items;

	public int getState()
	{
		return state;
	}

	public List<Item> getItems()
	{
		return items;
	}
}
