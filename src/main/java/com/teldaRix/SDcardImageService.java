package com.teldaRix;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the snapshots in the album folder for SavedPhotosActivity.
 */
public class SDcardImageService {

	/**
	 * Paths of the image files in StreamData.ALBUM_PATH, sorted by name; empty when the folder is
	 * missing or holds none.
	 */
	public static List<String> getImagesFromSD() {
		List<String> paths = new ArrayList<String>();
		File[] files = new File(StreamData.ALBUM_PATH).listFiles();
		if (files == null)
			return paths;
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isFile() && (name.endsWith(".jpeg") || name.endsWith(".jpg")
					|| name.endsWith(".png") || name.endsWith(".bmp"))) {
				paths.add(file.getPath());
			}
		}
		return paths;
	}
}
