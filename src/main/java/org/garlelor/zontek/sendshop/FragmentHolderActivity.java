/*
 * Hosts a single FilesFragment full-screen and passes the intent's extras, such as sssid, straight
 * through as its arguments.
 */
package org.garlelor.zontek.sendshop;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.garlelor.zontek.sendshop.fragments.FilesFragment;

/**
 * Shows one shop's items: the intent's extras become FilesFragment's arguments.
 */
public class FragmentHolderActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only on first creation: after a recreate the fragment manager restores the fragment
		// itself, and adding it again would stack a second copy.
		if (savedInstanceState == null)
		{
			FilesFragment fragment = new FilesFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
