/*
 * Lists the signed-in user's shops and lets the user open one or add a new one. The list loads
 * when the view is created and reloads after a successful add. Tapping a shop opens it in
 * FragmentHolderActivity, flagged as the user's own. Both add buttons open the same name dialog,
 * whose add button returns here to onAddButtonClick.
 */
package org.garlelor.zontek.sendshop.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ixlevex.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import org.garlelor.zontek.sendshop.Constants;
import org.garlelor.zontek.sendshop.FragmentHolderActivity;
import org.garlelor.zontek.sendshop.MainActivity;
import org.garlelor.zontek.sendshop.R;
import org.garlelor.zontek.sendshop.models.AddShopResponse;
import org.garlelor.zontek.sendshop.models.GetShopsResponse;
import org.garlelor.zontek.sendshop.models.Shop;
import org.garlelor.zontek.sendshop.models.User;
import org.garlelor.zontek.sendshop.service.SendShopService;
import org.garlelor.zontek.sendshop.ui.AddShopDialog;
import org.garlelor.zontek.sendshop.ui.ViewShopsAdapter;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShopsFragment extends Fragment implements AddShopDialog.AddShopDialogListener
{
	/**
	 * Shared with the adapter, so refreshShopList updates it in place instead of replacing it.
	 */
	private ArrayList<Shop> shopList = new ArrayList<Shop>();
	private ListView lstShops;
	private Button btnAdd;
	private FloatingActionButton btnFAdd;
	private SendShopService ssService;
	private ViewShopsAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_shops, container,
				false);
		
        lstShops = (ListView)rootView.findViewById(R.id.lstShops);
        btnAdd = (Button)rootView.findViewById(R.id.btnAdd);
        btnFAdd = (FloatingActionButton)rootView.findViewById(R.id.btnFAdd);
        
        adapter = new ViewShopsAdapter(rootView.getContext(), shopList);
        lstShops.setAdapter(adapter);
        
        RestAdapter restAdapter = new RestAdapter.Builder()
        .setEndpoint(MainActivity.API_URL)
        .build();
        ssService = restAdapter.create(SendShopService.class);
        
        // The load runs asynchronously, so the listeners below are set before its result arrives.
        refreshShopList();
        
        lstShops.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				Intent i = new Intent(getActivity(), FragmentHolderActivity.class);
				// Passes the tapped shop's id, and flags every shop opened from this list as the
				// user's own.
				i.putExtra("sssid", shopList.get(position).sssid);
				i.putExtra(Constants.ARG_IS_OWN_SHOP, true);
				startActivity(i);
			}
		});
        
        // Kept for the click listeners, where this refers to the listener. The dialog gets it as
        // its target, so the dialog's add button calls onAddButtonClick.
        final Fragment fragment = this;
        
        // Watch for button clicks.
        btnAdd.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
            	// Show the Alert Dialog box
            	FragmentManager fragmentManager = getFragmentManager();
		        AddShopDialog dialog = new AddShopDialog();
		        
		        dialog.setTargetFragment(fragment, 1);
		        dialog.show(fragmentManager, "add_shop_diag");
            }
        });
        
        // Watch for button clicks.
        btnFAdd.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
            	// Show the Alert Dialog box
            	FragmentManager fragmentManager = getFragmentManager();
		        AddShopDialog dialog = new AddShopDialog();
		        
		        dialog.setTargetFragment(fragment, 1);
		        dialog.show(fragmentManager, "add_shop_diag");
            }
        });
        
        return rootView;
	}
	
	void refreshShopList()
	{
        // Fetches the shops for the signed-in user's id; a failure is only printed, and the list
        // keeps its old contents.
        ssService.getShops(new User(MainActivity.ssuid), new Callback<GetShopsResponse>()
		{

			@Override
			public void failure(RetrofitError e)
			{
				System.out.println(e.getMessage());
			}

			@Override
			public void success(GetShopsResponse shops,
					Response response)
			{
				// Only state 1 replaces the contents; other states leave the list unchanged.
				if(shops.getState() == 1)
				{
					shopList.clear();
					for(Shop s : shops.getShops())
					{
						shopList.add(s);
					}
					adapter.notifyDataSetChanged();
				}
			}
        	
		});
	}

	@Override
	public void onAddButtonClick(String shopName)
	{
		// Only names of three or more characters are sent, so "abc" passes, while "ab" or null is
		// ignored without any message.
		if(shopName != null && shopName.length()>2)
		{
			ssService.addShop(new Shop(MainActivity.ssuid, shopName), new Callback<AddShopResponse>()
			{

				@Override
				public void failure(RetrofitError e)
				{
					System.out.println(e.getMessage());
				}

				@Override
				public void success(AddShopResponse shop,
						Response response)
				{
					// The list is reloaded only when the server reports state 1.
					if(shop.getState() == 1)
					{
						refreshShopList();
					}
				}
				
			});
		}
	}
}
