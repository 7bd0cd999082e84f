/*
 * Shared keys and texts. The ARG_ names are fragment argument keys. The GETREQUEST_ names are the
 * action and extras of the local transfer broadcast, and the TANSFER_MSG_ strings are the messages
 * shown in transfer rows.
 */
package org.garlelor.zontek.sendshop;

public class Constants
{
	public static final String ARG_IS_OWN_SHOP = "is_own_shop";
	public static final String ARG_FILE_NAME = "file_name";

	public static final String FILE_CHOOSER_TITLE = "Select a file";
	public static final int FILE_CHOOSER_CODE = 1234;

	public static final String GETREQUEST_BROADCAST_ACTION = "org.garlelor.zontek.sendshop.GETREQUEST";
	public static final String GETREQUEST_ID = "org.garlelor.zontek.sendshop.GETREQUEST_ID";
	public static final String GETREQUEST_STATUS_CODE = "org.garlelor.zontek.sendshop.GETREQUEST_STATUS_CODE";
	public static final String GETREQUEST_STATUS_MSG = "org.garlelor.zontek.sendshop.GETREQUEST_STATUS_MSG";
	public static final String GETREQUEST_PERCENTAGE = "org.garlelor.zontek.sendshop.GETREQUEST_PERCENTAGE";
	public static final String GETREQUEST_TYPE = "org.garlelor.zontek.sendshop.GETREQUEST_TYPE";

	public static final String TANSFER_MSG_WAIT_FOR_SHOP_OWNER = "Waiting for the shop owner";
	public static final String TANSFER_MSG_WAIT_FOR_DOWNLOAD = "Waiting for the download";
	public static final String TANSFER_MSG_FINISHED = "Finished";
	public static final String TANSFER_MSG_ERROR = "Error";

	/**
	 * Status carried in GETREQUEST_STATUS_CODE as a Serializable extra; in AppTest,
	 * WAIT_FOR_UPLOAD and TFR add or update a row, while FINISHED and ERROR remove it.
	 */
	public enum Transfer
	{
		WAIT_FOR_UPLOAD, TFR, FINISHED, ERROR
	}
}
