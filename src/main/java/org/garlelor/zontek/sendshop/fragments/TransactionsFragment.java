/*
 * Shows the live requests announced by local broadcasts, one row per request id. The first
 * non-final update for an id adds a row, and later updates change it. A FINISHED or ERROR update
 * removes the row. The receiver listens while the fragment is resumed and is unregistered on
 * pause, so updates sent while paused are not shown.
 */
package org.garlelor.zontek.sendshop.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.garlelor.zontek.sendshop.Constants;
import org.garlelor.zontek.sendshop.R;
import org.garlelor.zontek.sendshop.models.TransactionStatus;
import org.garlelor.zontek.sendshop.ui.ViewTransactionsAdapter;

public class TransactionsFragment extends Fragment
{
	/**
	 * Rows in display order, shared with the adapter; tsMap indexes the same objects by request
	 * id, and the two are always changed together.
	 */
	private ArrayList<TransactionStatus> tsList =  new ArrayList<TransactionStatus>();
	private HashMap<String, TransactionStatus> tsMap =  new HashMap<String, TransactionStatus>();
	private ListView lstTrans;
	private ViewTransactionsAdapter adapter;
	private IntentFilter intentFilter;
	private TransactionBroadcast tb;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_trans, container, false);
		
		lstTrans = (ListView)rootView.findViewById(R.id.lstTrans);
        
        adapter = new ViewTransactionsAdapter(rootView.getContext(), tsList);
        lstTrans.setAdapter(adapter);
		
		intentFilter = new IntentFilter(Constants.GETREQUEST_BROADCAST_ACTION);
	    tb = new TransactionBroadcast();
	    LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(tb, intentFilter);
		
        return rootView;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tb);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tb, intentFilter);
	}
	
	class TransactionBroadcast extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String sspid = intent.getStringExtra(Constants.GETREQUEST_ID);
			Constants.Transfer status = (Constants.Transfer)intent.getSerializableExtra(Constants.GETREQUEST_STATUS_CODE);
			// A missing percentage reads as -1 and a missing type as 0.
			double percentage = intent.getDoubleExtra(Constants.GETREQUEST_PERCENTAGE, -1);
			int type = intent.getIntExtra(Constants.GETREQUEST_TYPE, 0);
			String msg = intent.getStringExtra(Constants.GETREQUEST_STATUS_MSG);
			
			synchronized (tsList)
			{
				// A final status removes the row; for an id with no row, it only triggers a
				// redraw.
				if(status == Constants.Transfer.ERROR || status == Constants.Transfer.FINISHED)
				{
					if(tsMap.containsKey(sspid))
					{
						TransactionStatus ts = tsMap.get(sspid);
						tsList.remove(ts);
						tsMap.remove(sspid);
					}
				}
				else
				{
					TransactionStatus ts;
					if(tsMap.containsKey(sspid))
					{
						ts = tsMap.get(sspid);
					}
					else
					{
						// A new row keeps the type from its first update and its list position at
						// that moment.
						ts = new TransactionStatus();
						ts.settType(type);
						ts.setIndex(tsList.size());
						tsList.add(ts);
						tsMap.put(sspid, ts);
					}
					
					// Every status sets the message, and only TFR also stores the percentage, so a
					// row keeps its last transfer percentage through later message changes.
					if(status == Constants.Transfer.WAIT_FOR_UPLOAD)
					{
						ts.setMsg(msg);
					}
					else if(status == Constants.Transfer.TFR)
					{
						ts.setMsg(msg);
						ts.setPercentage(percentage);
					}
					else
					{
						ts.setMsg(msg);
					}
				}
				
				adapter.notifyDataSetChanged();
			}
		}
	}
}
