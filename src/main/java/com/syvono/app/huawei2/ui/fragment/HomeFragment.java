/*
 * Home tab with a banner of three bundled images and four doll tiles. Tapping a banner image opens
 * BannerJumpActivity with that image's index. The add-doll entry opens DollActivity with request
 * code 4, and a successful result is forwarded to PreViewActivity. Tapping a doll tile copies that
 * doll's head and body assets to app-specific external storage on a background thread. It then
 * opens PreViewActivity on the UI thread with the doll id as both head and body.
 */
package com.syvono.app.huawei2.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.ui.BannerJumpActivity;
import com.syvono.app.huawei2.ui.DollActivity;
import com.syvono.app.huawei2.ui.PreViewActivity;
import com.syvono.app.huawei2.widget.CustomBanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
	private CustomBanner banner;
	private List<Integer> bannerImages = new ArrayList<>();
	/**
	 * Static, so it is shared by every HomeFragment. A doll id found here is skipped by the click
	 * listener; the id is removed once its preview has been started.
	 */
	private static List<String> loadingIds = new ArrayList<>();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 4 matches the DollActivity launch below. Reusing the returned intent keeps
		// its extras, while setClass only changes the target.
		if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				data.setClass(getContext(), PreViewActivity.class);
				startActivity(data);
			}
		}

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		banner = view.findViewById(R.id.banner);
		banner.setTimeSecond(5);
		// Images are drawable resource ids, shown in the order they are added.
		bannerImages.add(R.mipmap.bannimg1);
		bannerImages.add(R.mipmap.bannimg2);
		bannerImages.add(R.mipmap.bannimg3);
		banner.setImageUrls(bannerImages);
		// The banner's index is passed on unchanged as the "index" extra.
		banner.setClickListener(index -> {
			Intent intent = new Intent(getActivity(), BannerJumpActivity.class);
			intent.putExtra("index", index);
			startActivity(intent);
		});
		view.findViewById(R.id.ll_add_doll).setOnClickListener(v -> {
			startActivityForResult(new Intent(getContext(), DollActivity.class), 4);
		});
		view.findViewById(R.id.d1).setOnClickListener(dollClickListener);
		view.findViewById(R.id.d2).setOnClickListener(dollClickListener);
		view.findViewById(R.id.d3).setOnClickListener(dollClickListener);
		view.findViewById(R.id.d4).setOnClickListener(dollClickListener);
	}

	// Copies the doll's head and body assets to external storage, then opens the preview
	private View.OnClickListener dollClickListener = view -> {
		String dollId = null;
		// Each tile id maps to an asset folder name. Any other id leaves dollId null, so the click
		// does nothing.
		switch (view.getId()) {
		case R.id.d1:
			dollId = "d1";
			break;
		case R.id.d2:
			dollId = "d2";
			break;
		case R.id.d3:
			dollId = "d3";
			break;
		case R.id.d4:
			dollId = "d4";
			break;
		default:
			break;
		}
		if (dollId != null && !loadingIds.contains(dollId)) {
			loadingIds.add(dollId);
			final String doll = dollId;
			// The activity is kept, since getContext() and getActivity() are null once the user leaves.
			final Activity context = getActivity();
			new Thread(() -> {
				try {
					// For d2, files are listed from assets "head/d2" and copied into
					// getExternalFilesDir("head")/d2.
					String[] files = context.getAssets().list("head" + File.separator + doll);
					File headFolder = new File(context.getExternalFilesDir("head"), doll);
					// mkdirs also creates any missing parent folders.
					if (!headFolder.exists() || headFolder.isFile()) {
						headFolder.mkdirs();
					}
					for (String f : files) {
						File outFile = new File(headFolder, f);
						InputStream is = context.getAssets().open("head" + File.separator + doll + File.separator + f);
						// The copy is skipped when the existing file's length equals the stream's
						// available() count, so later taps reuse files copied earlier.
						if (!outFile.exists() || outFile.isDirectory() || outFile.length() != is.available()) {
							FileOutputStream fos = new FileOutputStream(outFile);
							byte[] bytes = new byte[1024];
							int len;
							// read returns -1 at end of stream. Only len bytes are written each
							// time, so a short final chunk is not padded.
							while ((len = is.read(bytes)) != -1) {
								fos.write(bytes, 0, len);
							}
							fos.flush();
							fos.close();
						}
						is.close();
					}
					// The same copy steps, applied to the doll's body assets.
					files = context.getAssets().list("body" + File.separator + doll);
					File bodyFolder = new File(context.getExternalFilesDir("body"), doll);
					if (!bodyFolder.exists() || bodyFolder.isFile()) {
						bodyFolder.mkdirs();
					}
					for (String f : files) {
						File outFile = new File(bodyFolder, f);
						InputStream is = context.getAssets().open("body" + File.separator + doll + File.separator + f);
						if (!outFile.exists() || outFile.isDirectory() || outFile.length() != is.available()) {
							FileOutputStream fos = new FileOutputStream(outFile);
							byte[] bytes = new byte[1024];
							int len;
							while ((len = is.read(bytes)) != -1) {
								fos.write(bytes, 0, len);
							}
							fos.flush();
							fos.close();
						}
						is.close();
					}
					// Activities must be started on the UI thread. This runs only after both
					// folders have been copied without an IOException.
					context.runOnUiThread(() -> {
						loadingIds.remove(doll);
						// No preview opens for a user who has left the screen.
						if (!isAdded()) return;
						Intent intent = new Intent(context, PreViewActivity.class);
						intent.putExtra("head", doll);
						intent.putExtra("body", doll);
						intent.putExtra("transform", "0,0,0,0,180,0;false");
						startActivity(intent);
					});
				} catch (IOException e) {
					// On failure the stack trace is printed, no preview opens and the doll can be
					// tapped again.
					e.printStackTrace();
					loadingIds.remove(doll);
				}
			}).start();
		}
	};
}
