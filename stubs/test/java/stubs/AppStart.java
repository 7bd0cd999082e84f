/*
 * The start: the host's part, not the app's. It starts both stand-in servers at the addresses
 * the app's settings name, fills the shop API with two shops of this user and their files, then
 * launches MainActivity under Robolectric (the phone's stand-in), lets its screens load, prints
 * what they show, gets the first item and prints the transfers screen until it has arrived.
 * Run it with: mvn -q test -Dtest=AppStart
 */
package stubs;

import android.widget.ListView;

import com.lanlazo.paprika.transfer.TransferTask;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.garlelor.zontek.sendshop.MainActivity;
import org.garlelor.zontek.sendshop.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		TransferServer transfer = new TransferServer(new URL(TransferTask.API_ENDPOINT));
		ShopApiServer api = new ShopApiServer(new URL(MainActivity.API_URL), transfer);
		try {
			File owner = Files.createTempDirectory("owner").toFile();
			String[][] shops = { { "Books", "novel.txt", "poems.txt" }, { "Music", "song.mid", "notes.txt" } };
			for (String[] shop : shops) {
				String sssid = api.addShop(MainActivity.ssuid, shop[0]);
				for (int i = 1; i < shop.length; i++) {
					File file = new File(owner, shop[i]);
					Files.write(file.toPath(), ("the contents of " + shop[i] + "\n").getBytes(StandardCharsets.UTF_8));
					api.addItem(sssid, file);
				}
			}
			Device.registerFreeSpace(RuntimeEnvironment.getApplication().getFilesDir());

			MainActivity activity = Robolectric.setupActivity(MainActivity.class);
			ListView shopList = activity.findViewById(R.id.lstShops);
			ListView itemList = activity.findViewById(R.id.lstItems);
			ListView transferList = activity.findViewById(R.id.lstTrans);
			Device.waitFor(() -> shopList.getCount() == 2 && itemList.getCount() == 4);
			print("Shops", Device.rows(shopList));
			print("Items", Device.rows(itemList));
			print("Transfers", Device.rows(transferList));

			itemList.performItemClick(null, 0, 0);
			File arrived = new File(activity.getFilesDir(), "novel.txt");
			Device.waitFor(() -> transferList.getCount() > 0);
			print("Transfers", Device.rows(transferList));
			Device.waitFor(() -> arrived.exists() && transferList.getCount() == 0);
			print("Transfers", Device.rows(transferList));
			System.out.println("Received " + arrived + ": " + new String(Files.readAllBytes(arrived.toPath()), StandardCharsets.UTF_8));
		} finally {
			api.stop();
			transfer.stop();
		}
	}

	private static void print(String screen, List<String> rows) {
		System.out.println("== " + screen);
		for (String row : rows)
			System.out.println("   " + row);
	}
}
