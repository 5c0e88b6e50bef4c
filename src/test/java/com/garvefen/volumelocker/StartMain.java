/*
 * Starts the package's launch activity under Robolectric with native graphics, prints the title of
 * each header row in its list, then draws the window into a bitmap and saves it as a PNG.
 */
package com.garvefen.volumelocker;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: under Robolectric, which stands for the phone, the launcher opens
 * Main; its entries are printed and its screen is saved as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setup() and visible() attach and lay out the window, so the decor view has a nonzero
		// size; createBitmap throws on zero width or height.
		Main main = Robolectric.buildActivity(Main.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().visible().get();
		ListView list = main.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The cast assumes every adapter item is a Header.
			PreferenceActivity.Header header = (PreferenceActivity.Header) list.getAdapter().getItem(i);
			System.out.println("Main shows: " + header.getTitle(main.getResources()));
		}
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and the target folder must
		// already exist.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getPath());
	}
}
