/*
 * Reply to getTransactionStatus: a state code and a Transaction that carries its key.
 */
package org.garlelor.zontek.sendshop.models;

public class GetTransactionStatusResponse
{
	private int state;
	private Transaction transaction;

	public int getState()
	{
		return state;
	}

	public Transaction getTransaction()
	{
		return transaction;
	}
}
