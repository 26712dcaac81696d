/*
 * Stand-in for the maker's light client library: finds the records that running JTAG tools
 * publish. A record is a file "*.record" holding one line, the record type and its numbers
 * ("SYSTEMCONSOLE 40123"), in the folder named by the system property jtag.records.dir or else the
 * environment variable JTAG_RECORDS_DIR.
 */
package com.torrazo.systemconsole.lightclient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandaloneAJIRecordFinder {

	public static List<IJtagRecord> getPublishedRecords(IJtagRecord.Type type) {
		List<IJtagRecord> records = new ArrayList<IJtagRecord>();
		String dir = System.getProperty("jtag.records.dir", System.getenv("JTAG_RECORDS_DIR"));
		File[] files = dir == null ? null : new File(dir).listFiles((d, name) -> name.endsWith(".record"));
		if (files == null) {
			return records;
		}
		Arrays.sort(files);
		for (File file : files) {
			try {
				String[] words = new String(Files.readAllBytes(file.toPath())).trim().split("\\s+");
				if (words.length > 1 && words[0].equals(type.name())) {
					int[] numbers = new int[words.length - 1];
					for (int i = 1; i < words.length; i++) {
						numbers[i - 1] = Integer.parseInt(words[i]);
					}
					records.add(() -> numbers);
				}
			} catch (IOException | NumberFormatException e) {
				// a record being written or removed: not published
			}
		}
		return records;
	}
}
