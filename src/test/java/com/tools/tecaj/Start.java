/*
 * Launches the app against the local server the same way the other tests do, then prints the
 * title, the info text and each row as one tab-separated line, asserting nothing about them.
 */
package com.tools.tecaj;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The start: runs the app as the phone would, against the bank's stand-in in stubs/.
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		HNBTecaj activity = HNBTecajTest.launched();

		System.out.println(activity.getTitle());
		System.out.println(HNBTecajTest.info(activity));
		ListAdapter rows = activity.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Map row = (Map) rows.getItem(i);
			System.out.println(row.get("line1") + "\t" + row.get("line2") + "\t" + row.get("line3")
					+ "\t" + row.get("line4") + "\t" + row.get("line5"));
		}
	}
}
