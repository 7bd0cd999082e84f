/*
 * The phone's part under Robolectric, which stands in for the phone: free space on the app's
 * storage, a main looper that runs until what a screen waits for has come, and the rows a list
 * shows.
 */
package stubs;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
	public static void registerFreeSpace(File dir) {
		ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("the screen did not get there in 30 s");
			Thread.sleep(20);
		}
	}

	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(((TextView) adapter.getView(i, null, list)).getText().toString());
		return rows;
	}
}
