/*
 * Shows the items of one shop, lets the shop's owner add a picked file as a new item, and lets a
 * user request an item and then receive it. A file picked through the chooser becomes a pending
 * item. The name dialog completes it, and onAddButtonClick sends it to the server before the list
 * is reloaded. Tapping an item asks the server for it, then polls the transaction status on a
 * timer. Once a transfer key arrives, it starts a receive into the app's files directory. Each
 * step of a request is sent as a local broadcast keyed by its request id.
 */
package org.garlelor.zontek.sendshop.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lanlazo.android.sendanywhere.sdk.ReceiveTask;
import com.lanlazo.paprika.transfer.DownloadTask;
import com.lanlazo.paprika.transfer.TransferTask;
import com.ixlevex.floatingactionbutton.FloatingActionButton;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.garlelor.zontek.sendshop.Constants;
import org.garlelor.zontek.sendshop.MainActivity;
import org.garlelor.zontek.sendshop.R;
import org.garlelor.zontek.sendshop.models.AddItemRequestRequest;
import org.garlelor.zontek.sendshop.models.AddItemRequestResponse;
import org.garlelor.zontek.sendshop.models.AddItemResponse;
import org.garlelor.zontek.sendshop.models.GetItemsResponse;
import org.garlelor.zontek.sendshop.models.GetTransactionStatusRequest;
import org.garlelor.zontek.sendshop.models.GetTransactionStatusResponse;
import org.garlelor.zontek.sendshop.models.Item;
import org.garlelor.zontek.sendshop.models.Shop;
import org.garlelor.zontek.sendshop.service.SendShopService;
import org.garlelor.zontek.sendshop.ui.AddItemDialog;
import org.garlelor.zontek.sendshop.ui.ViewItemsAdapter;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FilesFragment extends Fragment implements AddItemDialog.AddItemDialogListener
{
	/**
	 * Backing list shared with the adapter; refreshItemList changes it in place, so the adapter
	 * keeps seeing the same list object.
	 */
	private ArrayList<Item> itemList = new ArrayList<Item>();
	private ListView lstItems;
	private Button btnAddItem;
	private FloatingActionButton btnFFadd;
	private SendShopService ssService;
	private ViewItemsAdapter adapter;
	/**
	 * Item built from the last picked file and waiting for the name dialog; it stays null until a
	 * file has been picked.
	 */
	private Item currentItem = null;
	/**
	 * Shop whose items are listed and which new items join; it is "all" unless the arguments name
	 * a shop.
	 */
	private String sssid = "all";
	private Fragment currentFragment;
	/**
	 * Outlives this fragment, so a request's polling, receive and broadcasts go on after the user
	 * leaves the screen.
	 */
	private Context appContext;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_files, container,
				false);
		
		currentFragment = this;
		appContext = getActivity().getApplicationContext();
        
        lstItems = (ListView)rootView.findViewById(R.id.lstItems);
        btnAddItem = (Button)rootView.findViewById(R.id.btnAddItem);
        btnFFadd = (FloatingActionButton)rootView.findViewById(R.id.btnFFAdd);
        
        adapter = new ViewItemsAdapter(rootView.getContext(), itemList);
        lstItems.setAdapter(adapter);
        
        // A new REST client is built each time the view is created, against the app's API root.
        RestAdapter restAdapter = new RestAdapter.Builder()
        .setEndpoint(MainActivity.API_URL)
        .build();
        ssService = restAdapter.create(SendShopService.class);
        
        Bundle args = getArguments();
        
        if(args != null && args.containsKey("sssid"))
        {
        	sssid = args.getString("sssid");
        }
        
        // The floating add button shows only when the arguments mark the shop as the user's own; a
        // missing flag hides it just as false does.
        if(args != null && args.containsKey(Constants.ARG_IS_OWN_SHOP))
        {
        	if(args.getBoolean(Constants.ARG_IS_OWN_SHOP))
        	{
        		btnFFadd.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		btnFFadd.setVisibility(View.GONE);
        	}
        }
        else
        {
        	btnFFadd.setVisibility(View.GONE);
        }
        
        // Both add buttons open the same chooser with the same request code, so onActivityResult
        // handles a pick from either one.
        btnAddItem.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent target = FileUtils.createGetContentIntent();
				Intent intent = Intent.createChooser(target, Constants.FILE_CHOOSER_TITLE);
				startActivityForResult(intent, Constants.FILE_CHOOSER_CODE); 
			}
        	
		});
        
        btnFFadd.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View clickedView)
			{
				Intent target = FileUtils.createGetContentIntent();
                Intent intent = Intent.createChooser(target, Constants.FILE_CHOOSER_TITLE);
                startActivityForResult(intent, Constants.FILE_CHOOSER_CODE);   
			}
        	
		});
        
        
        
        lstItems.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
		        // Builds a request for the tapped item from its shop and item ids plus the
		        // signed-in user's id.
		        final Item i = itemList.get(position);
		        
		        final AddItemRequestRequest request = new AddItemRequestRequest();
		        request.setSssid(i.getSssid());
		        request.setSsuid(MainActivity.ssuid);
		        request.setSstid(i.getSstid());
		        
		        ssService.addItemRequest(request, new Callback<AddItemRequestResponse>()
				{

					// A failed request is dropped silently; no broadcast is sent, so no
					// transaction row appears for it.
					@Override
					public void failure(RetrofitError error)
					{

					}

					@Override
					public void success(AddItemRequestResponse response,
							Response resp)
					{
						// Only state 1 starts a request; any other reply ends here with nothing
						// shown.
						if(response.getState() == 1)
						{
							System.out.println(response.getSspid());
							final String sspid = response.getSspid();
							
							// Announces the request before the first poll, so the transactions
							// list can show it while waiting on the shop owner.
							broadcast(sspid, Constants.Transfer.WAIT_FOR_UPLOAD, Constants.TANSFER_MSG_WAIT_FOR_SHOP_OWNER);
					        
					        // Poll the transaction status every 10 seconds until the shop owner uploads
					        final Timer timer = new Timer();
					        // The first run fires at once (delay 0), and later runs follow every
					        // 10000 ms on the timer's own thread.
					        timer.scheduleAtFixedRate(new TimerTask()
							{
					        	
					        	// Counts failures and the replies that neither start a receive nor end
					        	// the request. On the run that sees 5, the timer is cancelled but that
					        	// run's status request is still sent.
					        	private int count = 1;

								@Override
								public void run()
								{
									// The check reads the count left by earlier replies. If every
									// reply is a miss and arrives before the next run, runs at 0,
									// 10, 20 and 30 s see counts 1 to 4. The run at 40 s sees 5
									// and cancels, so five status requests go out in all.
									if(count == 5)
									{
										timer.cancel();
									}
									
									ssService.getTransactionStatus(new GetTransactionStatusRequest(sspid), new Callback<GetTransactionStatusResponse>()
									{

										@Override
										public void failure(
												RetrofitError error)
										{
											count++;
										}

										@Override
										public void success(
												GetTransactionStatusResponse response,
												Response resp)
										{
											// State 101 is counted as a miss, and polling
											// continues.
											if(response.getState() == 101)
											{
												count++;
											}
											else if(response.getState() == 1)
											{
												// A state 1 reply without a transaction counts
												// like state 101.
												if(response.getTransaction() != null)
												{
													System.out.println("recieved " + response.getTransaction().getKey());
													
													// The reply's key starts a receive into the app's
													// files directory, tied to the same request id for
													// its broadcasts. The timer is cancelled before the
													// receive starts, so no later poll starts a second
													// receive.
													ReceiveTaskExt rt = new ReceiveTaskExt(appContext, response.getTransaction().getKey(), appContext.getFilesDir(), sspid);
													timer.cancel();
													rt.start();
												}
												else
												{
													count++;
												}
											}
											else if(response.getState() == 0)
											{
												// State 0 stops polling at once without a broadcast,
												// so the row already shown for this request stays as
												// it was.
												timer.cancel();
											}
										}
										
									});
								}
					        	
							}, 0, 10000);
							
						}
						
					}
		        	
				});
			}
			
		});
        
        refreshItemList();
		
        return rootView;
	}
	
	/**
	 * Sends one status update for a request to this app's local receivers, marked with type 1. The
	 * optional args are positional: args[0] must be the String message and args[1] the Double
	 * percentage. A call with only one arg sends no percentage, and the receiver then reads -1.
	 */
	private void broadcast(String sspid, Constants.Transfer status, Object... args)
	{
		Intent localIntent = new Intent(Constants.GETREQUEST_BROADCAST_ACTION);
        
		localIntent.putExtra(Constants.GETREQUEST_ID, sspid);
		localIntent.putExtra(Constants.GETREQUEST_STATUS_CODE, status);
		localIntent.putExtra(Constants.GETREQUEST_TYPE, 1);

		if(args.length>0)
		{
			localIntent.putExtra(Constants.GETREQUEST_STATUS_MSG, (String)args[0]);
		}
		
		if(args.length>1)
		{
			localIntent.putExtra(Constants.GETREQUEST_PERCENTAGE, (Double)args[1]);
		}
		
		// Broadcasts the Intent to receivers in this application.
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(localIntent);
	}
	
	String formatFileSize(long fsize)
	{
		// Uses powers of 1000 and plain double division, so 999 gives "999 Bytes", 1500 gives "1.5
		// KB" and 2500000 gives "2.5 MB". Digits are not rounded, so 1234 gives "1.234 KB".
		return fsize < 1000
				? ""+fsize + " Bytes"
				: fsize < 1000000
				? ""+(fsize/1e3) + " KB"
				: fsize < 1000000000
				? ""+(fsize/1e6) + " MB"
				: ""+(fsize/1e9) + " GB";
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick from the file chooser is handled; other results and request codes
		// are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == Constants.FILE_CHOOSER_CODE) {
            final Uri uri = data.getData();
            try
            {
            	File f = FileUtils.getFile(getActivity(), uri);
				if(f.exists())
				{
					long fsize = f.length();
					
					String fullname = f.getName();
					// Splits at the last dot, so "report.final.pdf" gives the name "report.final"
					// and the type "pdf". A name with no dot keeps the whole name and gets an
					// empty type.
					int extIndex = fullname.lastIndexOf(".");
					String fname = extIndex < 0 ? fullname : fullname.substring(0, extIndex);
					String ftype = extIndex < 0 ? "" : fullname.substring(extIndex+1);
					
					System.out.println(fname);
					System.out.println(ftype);
					System.out.println(formatFileSize(fsize));
					
					// The new item stores the file's full path, the current shop, the formatted
					// size, and zero for both ptype and pval; only its name changes later, in
					// onAddButtonClick.
					currentItem = new Item();
					
					currentItem.setFname(f.getPath());
					currentItem.setSssid(sssid);
					currentItem.setName(fname);
					currentItem.setFsize(formatFileSize(fsize));
					currentItem.setFtype(ftype);
					currentItem.setPtype(0);
					currentItem.setPval(0);
					currentItem.setTags(new ArrayList<>());
					
					FragmentManager fragmentManager = getFragmentManager();
					AddItemDialog dialog = new AddItemDialog();
					
					Bundle args = new Bundle();
					args.putString(Constants.ARG_FILE_NAME, fname);
					dialog.setArguments(args);
					
					// The dialog is tied back to this fragment, so its add button calls
					// onAddButtonClick with the chosen name.
					dialog.setTargetFragment(currentFragment, 1);
					dialog.show(fragmentManager, "add_item_diag");
				}
				else
				{
					Toast.makeText(getActivity(), "Invalid file path!", Toast.LENGTH_SHORT).show();
				}
            }
            catch(Exception e)
            {
            	// Any exception while resolving the picked file, such as a null result from
            	// getFile, shows the same message as a file that does not exist.
            	Toast.makeText(getActivity(), "Invalid file path!", Toast.LENGTH_SHORT).show();
            }
		}
	}
	
	void refreshItemList()
	{
        // Asks for the current shop's items; a failure leaves the list as it was.
        ssService.getItems(new Shop(sssid), new Callback<GetItemsResponse>()
		{

			@Override
			public void failure(RetrofitError e)
			{
				
			}

			@Override
			public void success(GetItemsResponse shops,
					Response response)
			{
				System.out.println("here state " + shops.getState());
				// Only state 1 replaces the list; it is cleared and refilled in place before the
				// adapter is told to redraw.
				if(shops.getState() == 1)
				{
					itemList.clear();
					for(Item i : shops.getItems())
					{
						itemList.add(i);
					}
					adapter.notifyDataSetChanged();
				}
			}
        	
		});
	}

	@Override
	public void onAddButtonClick(String itemName)
	{
		// Does nothing until a file has been picked; the dialog's name replaces the one taken from
		// the file name before the item is sent.
		if(currentItem != null)
		{
			currentItem.setName(itemName);
			ssService.addItem(currentItem, new Callback<AddItemResponse>()
			{

				@Override
				public void failure(RetrofitError e)
				{

				}

				@Override
				public void success(AddItemResponse item,
						Response response)
				{
					// The list is reloaded from the server only when the add reports state 1, so
					// the new item shows as the server stores it.
					if(item.getState() == 1)
					{
						System.out.println(item.getName());
						refreshItemList();
					}
				}
				
			});
		}
	}
	
	/**
	 * Receives a transfer by its key and turns the SDK's progress callbacks into broadcasts for
	 * the request id given at construction.
	 */
	class ReceiveTaskExt extends ReceiveTask
	{
		private String sspid;
		
	    public ReceiveTaskExt(Context context, String key, File path, String sspid)
	    {
	    	super(context, key, path);
	    	this.sspid = sspid;
	    }

	    @Override
	    protected void onNotify(int status, int status_detail, Object obj)
	    {
	    	switch (status) {
	        	// transfer progress
	        	case TransferTask.State.TRANSFERRING:
	        		TransferTask.FileState cur_file = (TransferTask.FileState)obj;
	        		if(cur_file != null)
	        		{
	        			System.out.println(String.format("%s => %s/%s", cur_file.getFile(), cur_file.getTransferSize(), cur_file.getTotalSize()));
	        			// The cast comes before the division, so this is not integer division: 250
	        			// of 1000 bytes gives 250.0/1000*100 = 25.0.
	        			broadcast(sspid, Constants.Transfer.TFR, cur_file.getPathName(), (double)cur_file.getTransferSize()/cur_file.getTotalSize()*100.0);
	        		}
	        		break;
	        	// file list received
	        	case TransferTask.State.PREPARING:
	        		// Only the updated-file-list detail is announced, and it switches the row's
	        		// message to the wait-for-download text.
	        		if(status_detail == TransferTask.DetailedState.PREPARING_UPDATED_FILE_LIST)
	        		{
	        			broadcast(sspid, Constants.Transfer.WAIT_FOR_UPLOAD, Constants.TANSFER_MSG_WAIT_FOR_DOWNLOAD);
	        			TransferTask.FileState[] list = (TransferTask.FileState[])obj;
	        			for(TransferTask.FileState finfo : list)
	        			{
		        			System.out.println(String.format("%s: %d bytes", finfo.getPathName(), finfo.getTotalSize()));
	        			}
	        		}
	        		break;
	        	// transfer finished
	        	case TransferTask.State.FINISHED:
	        		// FINISHED is broadcast for every detail, including cancel and error, so the
	        		// transactions list drops the row in each case; the inner switch only logs.
	        		broadcast(sspid, Constants.Transfer.FINISHED, Constants.TANSFER_MSG_FINISHED);
	        		switch (status_detail) {
	                	case TransferTask.DetailedState.FINISHED_SUCCESS:
	                        System.out.println("Transfer finished (success)");
	        				break;
	                	case TransferTask.DetailedState.FINISHED_CANCEL:
	                        System.out.println("Transfer finished (canceled)");
	        				break;
	                	case TransferTask.DetailedState.FINISHED_ERROR:
	                        System.out.println("Transfer finished (error!)");
	        				break;
	        		}
	        		break;
	        	// transfer error
	        	case TransferTask.State.ERROR:
	        		switch (status_detail) {
	                	case DownloadTask.DetailedState.ERROR_NO_EXIST_KEY:
	                        System.out.println("Invalid Key!");
	                        break;
	                	case DownloadTask.DetailedState.ERROR_FILE_NO_DOWNLOAD_PATH:
	                        System.out.println("Invalid download path");
	                        break;
	                	case TransferTask.DetailedState.ERROR_SERVER_NETWORK:
	                        System.out.println("Network or Server Error!");
	                        break;
	                }
	        		// The ERROR broadcast goes out after logging for any detail, including ones
	        		// the switch does not list.
	        		broadcast(sspid, Constants.Transfer.ERROR, Constants.TANSFER_MSG_ERROR);
	        		break;
	    	}
	    }
	}
}
