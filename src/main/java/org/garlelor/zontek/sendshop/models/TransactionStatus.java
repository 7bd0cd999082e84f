/*
 * One row of the transfers list; only the message and the percentage can be read back, by
 * ViewTransactionsAdapter.
 */
package org.garlelor.zontek.sendshop.models;

public class TransactionStatus
{
	private int tType;
	private int index;
	private String msg;
	/**
	 * Shown rounded to a whole number, so 25.0 reads as 25%.
	 */
	private double percentage;

	public void settType(int tType)
	{
		this.tType = tType;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getMsg()
	{
		return msg;
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}
}
