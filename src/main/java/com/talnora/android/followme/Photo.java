package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import net.sf.jtpl.Template;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Photo extends HTMLView {
	/**
	 * The zoom bar spans the full width, takes only its own content height, and is pinned to the
	 * bottom of the web view.
	 */
	private static final FrameLayout.LayoutParams ZOOM_PARAMS = 
		new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				Gravity.BOTTOM
			);

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setText("Photo");
		
		Template tpl = null;
		// The starting intent must carry an "img" extra; Photos sets this when it opens this
		// activity.
		String url = this.getIntent().getExtras().getString("img");
		
		try {
			tpl = new Template(new InputStreamReader(
					getResources().openRawResource(R.raw.photo), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		tpl.assign("IMAGE", TextUtils.htmlEncode(url));
		// Quick hack to obtain the filename from the server path,
		// which is used as an ID
		int slashIndex = url.lastIndexOf('/');
		// The id is the text between the last '/' and the last '.'. For ".../pics/abc.jpg" it is
		// "abc". With no dot, it runs to the end of the string. With no slash, slashIndex is -1,
		// so the id starts at index 0.
		int dotIndex = url.lastIndexOf('.');
		String filenameWithoutExtension;
		if (dotIndex == -1) {
			filenameWithoutExtension = url.substring(slashIndex + 1);
		} else {
			filenameWithoutExtension = url.substring(slashIndex + 1, dotIndex);
		}
		tpl.assign("IMAGEID", TextUtils.htmlEncode(filenameWithoutExtension));
		
		// Add a full-width zoom controller at the bottom
		View zoom = webView.getZoomControls();
		webView.addView(zoom, ZOOM_PARAMS);
		zoom.setVisibility(View.VISIBLE);
		
		// Using an android_asset base URL lets relative references in the template resolve against
		// the app's bundled assets.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
	}
    

    @Override
	protected boolean shouldOverrideUrlLoading(WebView view, final String url) {
		boolean returnVal;
		if(url.startsWith("flag://")){
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle("Would you like to flag this photo?");
			    
			    builder.setPositiveButton("YES",
			    			new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int whichButton) {
						        	   String postURL = "http://api.mobile-guide.example/"+getString(R.string.fm_abbreviation)+"/iphone/flagPhoto?id="+url.substring(7);
						        	   HttpClient client = new DefaultHttpClient();
						        	   HttpPost postMethod = new HttpPost(postURL);
						        	   try{
						        		   // The response is not read, and network failures are
						        		   // only printed.
						        		   client.execute(postMethod);
						          	   } catch (ClientProtocolException e) {
						        		   e.printStackTrace();
						        	   } catch (IOException e) {
						        		   e.printStackTrace();
						        	   }
						           }
						         });
				
			    builder.setNegativeButton("No", null);
			    builder.create().show();
				returnVal = true;
			}
		else{
			returnVal = super.shouldOverrideUrlLoading(view, url);
		}
		return returnVal;
	}
}
