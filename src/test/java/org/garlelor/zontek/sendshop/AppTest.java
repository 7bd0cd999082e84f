/*
 * Robolectric tests of the app's screens against stub shop-API and transfer servers. setUp gives
 * this user Books with two items and Music with one, and gives another user Tools with one, so the
 * main screen should list 2 shops and 4 items. Tests click views, answer dialogs and picker
 * results, and record the transfer broadcasts to check what a request goes through.
 */
package org.garlelor.zontek.sendshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanlazo.paprika.transfer.TransferTask;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.Device;
import stubs.ShopApiServer;
import stubs.TransferServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private TransferServer transfer;
	private ShopApiServer api;
	private File owner;
	private String books;

	@Before
	public void setUp() throws Exception {
		transfer = new TransferServer(new URL(TransferTask.API_ENDPOINT));
		// The shop stub gets the transfer stub, so a requested item can be transferred through it.
		api = new ShopApiServer(new URL(MainActivity.API_URL), transfer);
		// The shared files sit in a separate owner folder, so copies received into the app's files
		// folder never collide with them.
		owner = Files.createTempDirectory("owner").toFile();
		books = api.addShop(MainActivity.ssuid, "Books");
		api.addItem(books, file("novel.txt", "once upon a time"));
		api.addItem(books, file("poems.txt", "roses"));
		api.addItem(api.addShop(MainActivity.ssuid, "Music"), file("song.mid", "la"));
		// Another user's shop: its item still appears among all items, but the shop itself is not
		// listed.
		api.addItem(api.addShop("someone else", "Tools"), file("saw.txt", "zzz"));
		// Received items land in the app's files folder, which getsAnItemIntoTheAppsFiles reads
		// back.
		Device.registerFreeSpace(RuntimeEnvironment.getApplication().getFilesDir());
	}

	@After
	public void tearDown() {
		api.stop();
		transfer.stop();
	}

	private File file(String name, String text) throws Exception {
		File file = new File(owner, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	// Types a name into the dialog shown under the tag and presses Add.
	private static void confirm(FragmentActivity activity, String tag, String name) throws Exception {
		// Showing and dismissing a dialog both go through fragment transactions, so the helper
		// waits for the tag to appear and later to disappear.
		Device.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		// Pressing Add runs onAdd with the typed text, and the dialog then dismisses itself.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
	}

	@Test
	public void showsTheUsersShopsAndEveryItem() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Waits for both asynchronous loads: this user's two shops and all four items.
		Device.waitFor(() -> list(activity, R.id.lstShops).getCount() == 2 && list(activity, R.id.lstItems).getCount() == 4);

		assertEquals(Arrays.asList("Books", "Music"), Device.rows(list(activity, R.id.lstShops)));
		// Rows read name (size, type); novel.txt holds once upon a time, 16 bytes, so it shows as
		// novel (16 Bytes, txt).
		assertEquals(Arrays.asList("novel (16 Bytes, txt)", "poems (5 Bytes, txt)", "song (2 Bytes, mid)", "saw (3 Bytes, txt)"),
				Device.rows(list(activity, R.id.lstItems)));
		// The per-shop add button stays hidden on the all-items screen.
		assertEquals(View.GONE, activity.findViewById(R.id.btnFFAdd).getVisibility());
	}

	@Test
	public void createsAShopFromTheDialogAndIgnoresShortNames() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		Device.waitFor(() -> list(activity, R.id.lstShops).getCount() == 2);

		// btnFAdd and btnAdd both open the same add_shop_diag dialog.
		activity.findViewById(R.id.btnFAdd).performClick();
		// A two-letter name adds no shop, so the count stays at 2 until Toys is entered.
		confirm(activity, "add_shop_diag", "ab");
		activity.findViewById(R.id.btnAdd).performClick();
		confirm(activity, "add_shop_diag", "Toys");
		Device.waitFor(() -> list(activity, R.id.lstShops).getCount() == 3);

		// The new shop is appended after the existing ones.
		assertEquals(Arrays.asList("Books", "Music", "Toys"), Device.rows(list(activity, R.id.lstShops)));
	}

	// Opens the Books shop from the shops screen, as a tap does.
	private FragmentActivity openBooks() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Device.waitFor(() -> list(main, R.id.lstShops).getCount() == 2);
		// Clicking row 0, Books, starts FragmentHolderActivity with the shop's sssid as an extra.
		list(main, R.id.lstShops).performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FragmentHolderActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(books, intent.getStringExtra("sssid"));
		// Robolectric only records started activities, so the captured intent is launched by hand
		// to get the shop screen.
		FragmentActivity shop = Robolectric.buildActivity(FragmentHolderActivity.class, intent).setup().get();
		Device.waitFor(() -> list(shop, R.id.lstItems).getCount() == 2);
		return shop;
	}

	@Test
	public void opensAShopWithItsItems() throws Exception {
		FragmentActivity shop = openBooks();

		assertEquals(Arrays.asList("novel (16 Bytes, txt)", "poems (5 Bytes, txt)"), Device.rows(list(shop, R.id.lstItems)));
		// Inside a shop, the add button is shown.
		assertEquals(View.VISIBLE, shop.findViewById(R.id.btnFFAdd).getVisibility());
	}

	@Test
	public void addsAPickedFileAsAnItem() throws Exception {
		FragmentActivity shop = openBooks();
		ShadowActivity screen = shadowOf(shop);

		// The picker is wrapped in a chooser, so the GET_CONTENT intent travels as its
		// EXTRA_INTENT.
		shop.findViewById(R.id.btnAddItem).performClick();
		Intent chooser = screen.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// A Uri to a file that does not exist is refused with a toast and opens no dialog.
		screen.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(owner, "missing.pdf"))));
		assertEquals("Invalid file path!", ShadowToast.getTextOfLatestToast());

		// btnFFAdd leads to the same picker as btnAddItem.
		shop.findViewById(R.id.btnFFAdd).performClick();
		chooser = screen.getNextStartedActivityForResult().intent;
		screen.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("annual.report.pdf", "1234"))));
		Device.waitFor(() -> shop.getSupportFragmentManager().findFragmentByTag("add_item_diag") != null);
		DialogFragment dialog = (DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("add_item_diag");
		// The name box starts as the picked file's name without its last extension:
		// annual.report.pdf gives annual.report.
		assertEquals("annual.report", ((EditText) shadowOf((AlertDialog) dialog.getDialog()).getView()).getText().toString());
		confirm(shop, "add_item_diag", "Report");
		Device.waitFor(() -> list(shop, R.id.lstItems).getCount() == 3);

		// The new item comes third, under the typed name, with the 4 bytes of 1234 and pdf taken
		// from the last extension.
		assertEquals("Report (4 Bytes, pdf)", Device.rows(list(shop, R.id.lstItems)).get(2));
	}

	// Records each transfer broadcast as "STATUS message[ percentage]".
	private static List<String> record(Context context) {
		final List<String> broadcasts = new ArrayList<>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The status code extra is a Transfer constant, so it prints as its name, such as
				// FINISHED.
				broadcasts.add(intent.getSerializableExtra(Constants.GETREQUEST_STATUS_CODE) + " " + intent.getStringExtra(Constants.GETREQUEST_STATUS_MSG)
						+ (intent.hasExtra(Constants.GETREQUEST_PERCENTAGE) ? " " + intent.getDoubleExtra(Constants.GETREQUEST_PERCENTAGE, 0) : ""));
			}
		}, new IntentFilter(Constants.GETREQUEST_BROADCAST_ACTION));
		return broadcasts;
	}

	@Test
	public void getsAnItemIntoTheAppsFiles() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		List<String> broadcasts = record(activity);
		Device.waitFor(() -> list(activity, R.id.lstItems).getCount() == 4);

		// Clicking novel requests it; the transfer is then followed only through broadcasts until
		// FINISHED arrives.
		list(activity, R.id.lstItems).performItemClick(null, 0, 0);
		Device.waitFor(() -> broadcasts.contains("FINISHED " + Constants.TANSFER_MSG_FINISHED));

		assertEquals("once upon a time", new String(Files.readAllBytes(new File(activity.getFilesDir(), "novel.txt").toPath()), StandardCharsets.UTF_8));
		// The first broadcast is always the wait for the shop owner, before any TFR progress.
		assertEquals("WAIT_FOR_UPLOAD " + Constants.TANSFER_MSG_WAIT_FOR_SHOP_OWNER, broadcasts.get(0));
		assertTrue(broadcasts.contains("TFR novel.txt 100.0"));
		// The row is removed once FINISHED arrives, so the transfers list ends up empty.
		assertEquals(0, list(activity, R.id.lstTrans).getCount());
	}

	@Test
	public void goesOnGettingAnItemAfterTheUserLeavesItsShop() throws Exception {
		FragmentActivity shop = openBooks();
		List<String> broadcasts = record(shop);

		list(shop, R.id.lstItems).performItemClick(null, 0, 0);
		// Nothing runs the main looper in between, so the replies come after the screen is gone.
		shop.getSupportFragmentManager().beginTransaction().remove(shop.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
		// The download must still finish and write novel.txt even though its fragment was removed
		// before any reply came.
		Device.waitFor(() -> broadcasts.contains("FINISHED " + Constants.TANSFER_MSG_FINISHED));

		assertEquals("once upon a time", new String(Files.readAllBytes(new File(shop.getFilesDir(), "novel.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void showsOneTransferRowPerRequestUntilItEnds() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView transfers = list(activity, R.id.lstTrans);

		// Requests 7 and 8 each get a row, starting at 0%.
		send(activity, "7", Constants.Transfer.WAIT_FOR_UPLOAD, Constants.TANSFER_MSG_WAIT_FOR_SHOP_OWNER, null);
		send(activity, "8", Constants.Transfer.WAIT_FOR_UPLOAD, Constants.TANSFER_MSG_WAIT_FOR_SHOP_OWNER, null);
		// A TFR update for 7 changes that row's text and percentage rather than adding a row, and
		// 7's row stays first.
		send(activity, "7", Constants.Transfer.TFR, "novel.txt", 25.0);
		assertEquals(Arrays.asList("novel.txt 25%", Constants.TANSFER_MSG_WAIT_FOR_SHOP_OWNER + " 0%"), Device.rows(transfers));
		// FINISHED removes 7's row and leaves 8's.
		send(activity, "7", Constants.Transfer.FINISHED, Constants.TANSFER_MSG_FINISHED, null);
		assertEquals(Arrays.asList(Constants.TANSFER_MSG_WAIT_FOR_SHOP_OWNER + " 0%"), Device.rows(transfers));
		// ERROR removes a row too, leaving none.
		send(activity, "8", Constants.Transfer.ERROR, Constants.TANSFER_MSG_ERROR, null);
		assertEquals(0, transfers.getCount());
	}

	/**
	 * Broadcasts one status update the way the app does; the enum goes in as a Serializable extra,
	 * and the percentage is left out when it is null.
	 */
	private static void send(Context context, String sspid, Constants.Transfer status, String msg, Double percentage) throws Exception {
		Intent intent = new Intent(Constants.GETREQUEST_BROADCAST_ACTION).putExtra(Constants.GETREQUEST_ID, sspid)
				.putExtra(Constants.GETREQUEST_STATUS_CODE, status).putExtra(Constants.GETREQUEST_STATUS_MSG, msg);
		if (percentage != null)
			intent.putExtra(Constants.GETREQUEST_PERCENTAGE, percentage);
		// LocalBroadcastManager only queues the delivery; receivers run when the main looper next
		// processes its messages.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		Device.waitFor(() -> true);
	}
}
