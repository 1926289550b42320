/*
 * Builds the photo gallery page in onCreate. It downloads a JSON list, fills one template block
 * per image with that image's full and thumbnail URLs, and loads the result into the web view.
 * Tapping a link ending in ".jpg" opens Photo with that URL as the "img" extra. The action-bar
 * sync button reloads the web view.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sf.jtpl.Template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photos extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setText("Photo Gallery");
		actionBar.setOnItemPressedListener(this);
		 actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
		setTimedAction("Photos");

		webView.setBackgroundColor(Color.TRANSPARENT);
		String pictureURL = "http://m.mobile-guide.example/"+getString(R.string.fm_abbreviation)+"/pictures/json";
	   	int len;
	   	HttpURLConnection c;
	   	String jsonString = null;
	   	Template tpl = null;
	   	try {
		    c = (HttpURLConnection)(new URL(pictureURL)).openConnection();
	 		// The connect attempt waits up to 10 s and each read up to 60 s. The body is then
	 		// copied in 1 KB chunks into memory until read returns 0 or less.
	 		c.setConnectTimeout(10000);
			c.setReadTimeout(60000);
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = c.getInputStream();
				
			final byte[] buffer = new byte[1024];
			while ((len = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, len);
			}
			jsonString = bytes.toString("UTF-8");
			InputStreamReader templateHTML = new InputStreamReader(getResources().openRawResource(R.raw.photos), "UTF-8");
			// The template is only created after the body has been read. A failed request
			// therefore leaves both jsonString and tpl null, and the final null check skips
			// loading.
			tpl = new Template(templateHTML);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// parse JSON
			JSONArray images = null;
			try {
				// jsonString stays null when the request failed.
				if (jsonString != null) {
					JSONObject json = new JSONObject(jsonString);
					// The expected shape is an object whose "images" array holds objects with
					// "full_image" and "thumbnail" strings.
					images = json.getJSONArray("images");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		// Without an answer or a readable one, the gallery stays empty.
		for (int i = 0; images != null && i < images.length(); i++) { 
			try {
				JSONObject obj = images.getJSONObject(i);
				tpl.assign("IMG", TextUtils.htmlEncode(obj.getString("full_image")));
				tpl.assign("IMG_THUMB", TextUtils.htmlEncode(obj.getString("thumbnail")));
				// Each parse of "main.image" appends one copy of that block, using the current IMG
				// and IMG_THUMB values. An entry missing a key is skipped by the catch without
				// stopping the loop.
				tpl.parse("main.image");
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		if (tpl != null) {
			// "main" is parsed after all of its child blocks, so out() returns the whole page
			// including every appended image.
			tpl.parse("main");
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);		
		}
	}
	
	
    public void onItemPressed(ActionBar actionBar, int index){
    	WebView webView = (WebView) this.findViewById(R.id.webview);
    	webView.reload();
    }

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean returnVal;
		// Only URLs ending exactly in ".jpg" open the viewer. Others, such as ".JPG" or ".png",
		// fall through to the parent.
		if(url.endsWith(".jpg")){
			Intent i = new Intent(Photos.this,Photo.class);
			i.putExtra("img", url);
			startActivity(i);
			returnVal = true;
		}else{
			returnVal = super.shouldOverrideUrlLoading(view, url);
		}
		return returnVal;
	}

}
