/*
 * Body of getTransactionStatus, naming the sspid to look up.
 */
package org.garlelor.zontek.sendshop.models;

public class GetTransactionStatusRequest
{
	private String sspid;

	public GetTransactionStatusRequest(String sspid)
	{
		this.sspid = sspid;
	}
}
