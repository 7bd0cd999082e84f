/*
 * Retrofit description of the shop API. Each method posts its first argument as the request body
 * to the named path and hands the decoded reply, or the failure, to the callback asynchronously;
 * none returns a value. Paths are joined to whatever base URL the RestAdapter is built with.
 */
package org.garlelor.zontek.sendshop.service;

import org.garlelor.zontek.sendshop.models.AddItemRequestRequest;
import org.garlelor.zontek.sendshop.models.AddItemRequestResponse;
import org.garlelor.zontek.sendshop.models.AddItemResponse;
import org.garlelor.zontek.sendshop.models.AddShopResponse;
import org.garlelor.zontek.sendshop.models.GetItemsResponse;
import org.garlelor.zontek.sendshop.models.GetShopsResponse;
import org.garlelor.zontek.sendshop.models.GetTransactionStatusRequest;
import org.garlelor.zontek.sendshop.models.GetTransactionStatusResponse;
import org.garlelor.zontek.sendshop.models.Item;
import org.garlelor.zontek.sendshop.models.Shop;
import org.garlelor.zontek.sendshop.models.User;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface SendShopService
{
	@POST("/getShops")
	void getShops(@Body User user, Callback<GetShopsResponse> callback);

	@POST("/addShop")
	void addShop(@Body Shop shop, Callback<AddShopResponse> callback);

	@POST("/getItems")
	void getItems(@Body Shop shop, Callback<GetItemsResponse> callback);

	@POST("/addItem")
	void addItem(@Body Item item, Callback<AddItemResponse> callback);

	/**
	 * Its reply carries the sspid that getTransactionStatus later takes to follow the transfer.
	 */
	@POST("/addItemRequest")
	void addItemRequest(@Body AddItemRequestRequest request, Callback<AddItemRequestResponse> callback);

	@POST("/getTransactionStatus")
	void getTransactionStatus(@Body GetTransactionStatusRequest request, Callback<GetTransactionStatusResponse> callback);
}
