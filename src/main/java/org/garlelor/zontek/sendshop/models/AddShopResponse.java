/*
 * Reply to addShop, holding only a state code.
 */
package org.garlelor.zontek.sendshop.models;

public class AddShopResponse
{
	private int state;

	public int getState()
	{
		return state;
	}
}
