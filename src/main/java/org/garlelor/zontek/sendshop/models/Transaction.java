package org.garlelor.zontek.sendshop.models;

/**
 * Transaction record from getTransactionStatus; only its key can be read.
 */
public class Transaction
{
	private String key;

	public String getKey()
	{
		return key;
	}
}
