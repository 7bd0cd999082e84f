/*
 * Reply to addItem, holding a state code and a name.
 */
package org.garlelor.zontek.sendshop.models;

public class AddItemResponse
{
	private int state;
	private String name;

	public int getState()
	{
		return state;
	}

	public String getName()
	{
		return name;
	}
}
