/*
 * Request body for getShops, naming the user by ssuid.
 */
package org.garlelor.zontek.sendshop.models;

public class User
{
	private String ssuid;

	public User(String ssuid)
	{
		this.ssuid = ssuid;
	}
}
