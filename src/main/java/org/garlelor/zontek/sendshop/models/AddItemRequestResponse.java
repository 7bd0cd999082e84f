/*
 * Reply to addItemRequest: a state code and the sspid that getTransactionStatus takes.
 */
package org.garlelor.zontek.sendshop.models;

public class AddItemRequestResponse
{
	private int state;
	private String sspid;

	public int getState()
	{
		return state;
	}

	public String getSspid()
	{
		return sspid;
	}
}
