/*
 * Receives an image shared to the activity as a stream extra, shrinks it so its longer side is at
 * most 1024 pixels, and uploads it as JPEG in a hand-built multipart/form-data POST. Loading and
 * resizing run on the main thread in onCreate. Compression and the network call run on a worker
 * thread. That thread records the outcome in success and posts mUpdateResults through mHandler, so
 * the toast and finish happen back on the main thread.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import com.talnora.android.followme.tristar_aua11.R;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadPicture extends Activity {
	
	/**
	 * Created when the activity object is constructed, so it is bound to the main thread's looper;
	 * the upload thread posts its result through it.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Set to false when the upload thread starts and becomes true only when the server answers
	 * with status 200; mUpdateResults reads it after the post.
	 */
	boolean success;
	Bitmap uploadingBitmap;
	
	// Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        public void run() 
        {
        	if(success)
        	{	
        		Toast.makeText(UploadPicture.this, "Your picture has been uploaded.", Toast.LENGTH_LONG).show();
        		
        	}
        	else
        		Toast.makeText(UploadPicture.this, "There was an error uploading this picture. Please try again later.", Toast.LENGTH_LONG).show();
        	// Called after both outcomes, so the activity closes once the toast is shown.
        	finish();
        }
    }; 
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_picture);
		
		// The image arrives as a content Uri in the EXTRA_STREAM extra of the launching intent.
		Uri uri = (Uri)getIntent().getExtras().get(Intent.EXTRA_STREAM);
		try
		{
			//try to get the bitmap from the provided uri
			System.out.println("Asking for bitmap");
			uploadingBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
			
			//resize the uploading bitmap if it's too big
			System.out.println("Resizing the bitmap");
			int biggestSide = Math.max(uploadingBitmap.getWidth(), uploadingBitmap.getHeight());
			
			// Example: a 3000x2000 image gives scale 1024/3000, about 0.341, and becomes about
			// 1024x683. An image whose longer side is 1024 or less is uploaded at its own size.
			if(biggestSide > 1024)
			{
				float scale = 1024F / biggestSide;
				 Matrix matrix = new Matrix();
				 matrix.postScale(scale, scale);
			
				uploadingBitmap = Bitmap.createBitmap(uploadingBitmap, 0, 0, uploadingBitmap.getWidth(), uploadingBitmap.getHeight(), matrix, true);
				
			}
			
			//Start Thread to upload the picture since this could take a while
			Thread t = new Thread(new Runnable(){
				
				public void run()
				{
					success = false;
					try
					{
						
						System.out.println("Got bitmap");
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						System.out.println("Compressing");
						// Compressed as JPEG at quality 80 into memory, so the whole file is held
						// as one byte array before sending.
						uploadingBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
						byte[] data = os.toByteArray();
						os.close();
						
						//build up the content
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The same boundary must appear in the Content-Type header and in every
						// delimiter line of the body, or the server cannot split the parts.
						String boundary = "AaB03x" + "NAbAbAnAbAnsldkANbglkn" + "$$";
						String line="--" + boundary + "\r\n";
						baos.write(line.getBytes("UTF8"));
						String headerContentDisposition = "Content-Disposition: form-data; "
								+"name=\""+"image"+"\"; "
								+"filename=\""+"image.jpg"+"\""
								+"\r\n";
						String headerContentType = "Content-Type: " + "image/jpeg"+"\r\n";
						baos.write(headerContentDisposition.getBytes("UTF8"));
						baos.write(headerContentType.getBytes("UTF8"));
						baos.write("\r\n".getBytes("UTF8")); //empty line before file-data.
						//send the file content
						baos.write(data); //file content.
						
						//write the final boundary.
						String endBoundary = "--" + boundary + "--\r\n\r\n";
						// The closing delimiter has two hyphens after the boundary, which ends the
						// body's only part.
						baos.write(endBoundary.getBytes("UTF8"));
						
						byte[] all = baos.toByteArray();
						
						System.out.println("Creating client");
						//Create a client
						HttpClient client = new DefaultHttpClient();
						//Create POST object
						HttpPost httpPost = new HttpPost("https://m.eventapp.example/"+getString(R.string.fm_abbreviation)+"/pictures/upload");
			            httpPost.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
			            
						System.out.println("Encoding data");
						//create the multipart form
						
						httpPost.setEntity(new ByteArrayEntity(all));
						
						System.out.println("Executing");
						//Execute
						HttpResponse response = client.execute(httpPost);
						// Any other status, including other 2xx codes, leaves success false.
						success = response.getStatusLine().getStatusCode() == 200;
						client.getConnectionManager().shutdown();
					} 
					catch (Exception e) 
					{
						//on failure success stays false
					}
					// Reached whether the upload succeeded or threw, so the user gets a toast
					// either way.
					mHandler.post(mUpdateResults);
				}
			});
			t.start();
		}
		catch(Exception e)
		{
			// If the bitmap cannot be read or resized, the activity closes without uploading or
			// showing a toast.
			finish();
		}
	}
}
