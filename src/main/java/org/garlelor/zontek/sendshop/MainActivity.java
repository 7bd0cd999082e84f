/*
 * Builds the main screen by adding the items, shops and transfers fragments to their containers in
 * one transaction.
 */
package org.garlelor.zontek.sendshop;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.garlelor.zontek.sendshop.fragments.FilesFragment;
import org.garlelor.zontek.sendshop.fragments.ShopsFragment;
import org.garlelor.zontek.sendshop.fragments.TransactionsFragment;

/**
 * Shows all items, the user's shops and the transfers side by side, so the transfers screen
 * hears every broadcast the items screen sends.
 */
public class MainActivity extends FragmentActivity
{
	// Settings: the shop API and this user's id.
	public static String API_URL = "http://127.0.0.1:8089/api";
	/**
	 * AppTest creates shops under this id and expects only those shops to be listed.
	 */
	public static String ssuid = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Skipped on recreation, when the manager restores all three fragments, so that none is
		// added twice.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
					.add(R.id.items, new FilesFragment())
					.add(R.id.shops, new ShopsFragment())
					.add(R.id.transfers, new TransactionsFragment())
					.commit();
		}
	}
}
