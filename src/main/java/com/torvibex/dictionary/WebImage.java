package com.torvibex.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebView;

import com.oup.elt.dicts.bilingual.R;
import com.evrivo.core.Dictionary;
import com.evrivo.translation.ArticleView;

/**
 * Shows one dictionary image in a WebView, scaled to fit the screen.
 */
public class WebImage extends Activity {

	private WebView webView;

	private float getImageScale(String url) {
		Dictionary dictionary = ((LaunchApplication)getApplicationContext()).getOrCreateSession().getCurrentDictionary();
		if (dictionary != null) {
			try {
				// The last path segment must start with a numeric image index, followed by ".jpg" or
				// by the picture server's "_<width>_<height>". For example, "/12.jpg" and
				// "/1/12_0_0" give 12. Any failure gives scale 1.
				String path = Uri.parse(url).getLastPathSegment().split("_")[0];
				if (!TextUtils.isEmpty(path)) {
					if (path.startsWith("/")) {
						path = path.substring(1);
					}
					if (path.endsWith(".jpg")) {
						path = path.substring(0, path.length() - 4);
					}
					int imageIndex = Integer.parseInt(path);
					if (imageIndex != -1) {
						byte[] imageData = dictionary.getWordPicture(imageIndex, -1);
						if (imageData != null) {
							BitmapFactory.Options opts = new BitmapFactory.Options();
							//Just read image size
							opts.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
							int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
							int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
							// Fits by height when the height ratio to the screen is at least the width
							// ratio. For example, a 2000x3000 image on a 1000x1500 screen
							// gives 1500 / 3000 = 0.5.
							Boolean fitHeight = (float)opts.outHeight / (float)screenHeight >= (float)opts.outWidth / (float)screenWidth;
							if (opts.outHeight > screenHeight || opts.outWidth > screenWidth) {
								if (fitHeight) {
									return (float)screenHeight / (float)opts.outHeight;
								} else {
									return (float)screenWidth / (float)opts.outWidth;
								}
							} else {
								return 1;
							}
						} else {
							return 1;
						}
					} else {
						return 1;
					}
				} else {
					return 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 1;
			}
		} else {
			return 1;
		}
	}
	private void loadImageHtml() {
		Intent callerIntent = this.getIntent();
		if (callerIntent != null) {
			String tag = callerIntent.getStringExtra("tag");
			StringBuilder result = new StringBuilder();
			String imageUri = callerIntent.getStringExtra("url");
			if (tag.equals("img")) {
				float imageScale = getImageScale(imageUri);
				result.append("<html>");
				// The computed scale becomes the viewport's initial scale.
				result.append("<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, initial-scale=").append(imageScale).append("\">");
				result.append("<img style='width: auto; height:auto;' src=\"").append(imageUri);
				result.append("\">");
				result.append("</html>");
			} else {
				if (tag.equals("table")) {
				}
			}
			// For tags other than "img", the page loads empty.
			webView.loadDataWithBaseURL("shdd:/translation", result.toString(), "text/html", null, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_image);
		webView = (WebView)this.findViewById(R.id.webImage);
		webView.getSettings().setBuiltInZoomControls(true);
		// A wide viewport makes the WebView honour the viewport meta tag set in loadImageHtml.
		webView.getSettings().setUseWideViewPort(true);
		loadImageHtml();
	}

	// The article view that opened this screen stays busy (ignores links) until it closes.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ArticleView view = LaunchApplication.getInstance().getOrCreateSession().getTranslationView();
		if (getIntent().getBooleanExtra("holding_translate_busy", false) && view != null) {
			view.setBusy(false);
		}
	}

}
