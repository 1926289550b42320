/*
 * Collects Android bitmap resources and named Bitmaps, uploads them all as OpenGL ES 1.0 textures
 * in one pass, and binds them on demand. Callers register images with the two add methods and call
 * loadTextures on the GL thread. Later, setTexture with a resource id or a name binds the matching
 * texture. Resource images take the first texture slots in the order they were added, and named
 * bitmaps follow them. Both lookup maps store slot indices into the textures array, and every
 * image is stretched to power-of-two sides before upload.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class GLTextures {
	private GL10 gl;
	private Context context;
	private HashMap<Integer,Integer> textureMap;
	private HashMap<String, Integer> stringTextureMap;
	/**
	 * OpenGL texture names from glGenTextures. With 2 resources and 3 named bitmaps, the resources
	 * use slots 0 and 1 and the second named bitmap lands in slot 2+1 = 3.
	 */
	private int[] textures;
	/**
	 * Stays null until the first add(int) call, and loadTextures reads its length, so at least one
	 * resource must be added before loading.
	 */
	private int[] textureFiles;
	private ArrayList<TextureKey> textureKeys;
	private float[] textureWidthScales;
	private float[] textureHeightScales;
	
	public GLTextures(GL10 g, Context ctx) {
		gl = g;
		context = ctx;
		
		textureMap = new HashMap<Integer,Integer>();
		stringTextureMap = new HashMap<String,Integer>();
		textureKeys = new ArrayList<TextureKey>();
	}
	
	public void loadTextures() {
		// Needs a GL context current on the calling thread. Calling it again generates a fresh set
		// of names and uploads everything added so far.
		textures = new int[textureFiles.length + textureKeys.size()];
		textureHeightScales = new float[textures.length];
		textureWidthScales = new float[textures.length];
		
		gl.glGenTextures(textures.length, textures, 0);
		
		for (int i = 0; i < textureFiles.length; i++) {
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), textureFiles[i]);
			Bitmap potbmp = scaleBitmapToPOT(bmp);

			//Store the relation in textureMap
			textureMap.put(textureFiles[i], i);
			
			int tex = textures[i];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
		
			// Uploads level 0 of the power-of-two bitmap into the texture just bound. The linear
			// filters below use no mipmaps.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, potbmp, 0);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		}
		
		for (int i = 0; i< textureKeys.size(); i++) {
			TextureKey key = textureKeys.get(i);
			Bitmap bmp = key.texture;
			Bitmap potbmp = scaleBitmapToPOT(bmp);
			
			stringTextureMap.put(key.name, (textureFiles.length+i));
			
			int tex = textures[textureFiles.length+i];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, potbmp, 0);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		}
	}
	

	/**
	 * Returns the bitmap itself when both sides are already powers of two. Otherwise it returns a
	 * new bitmap stretched, not padded, up to the next power of two. Example: 300x256 gives
	 * log2(300) of about 8.23, a nonzero fraction, so the width becomes 2^9 = 512, while log2(256)
	 * is exactly 8, so the height is kept, giving 512x256.
	 */
	private Bitmap scaleBitmapToPOT(Bitmap org) {
		int aimWidth = org.getWidth();
		if ((Math.log(org.getWidth())/Math.log(2))-Math.floor(   (Math.log(org.getWidth())/Math.log(2))  ) != 0) {
			aimWidth = (int)Math.pow(2, Math.ceil( (Math.log(org.getWidth())/Math.log(2))  ) );
		}

		int aimHeight = org.getHeight();
		if ((Math.log(org.getHeight())/Math.log(2))-Math.floor(   (Math.log(org.getHeight())/Math.log(2))  ) != 0) {
			aimHeight = (int)Math.pow(2, Math.ceil( (Math.log(org.getHeight())/Math.log(2))  ) );
		}

		if (aimHeight == org.getHeight() && aimWidth == org.getWidth()) {
			return org;
		}

		return Bitmap.createScaledBitmap(org, aimWidth, aimHeight, false);
	}
	

	public void setTexture(int id) {
		try {
			// An id that was never added makes get return null, and unboxing it throws, so the
			// catch leaves the previously bound texture in place.
			int textureid = textureMap.get(id);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[textureid]);
		}
		catch (Exception e) {
			//Keep going damnit
		}
	}
	
	public void setTexture(String key) {
		try {
			// Same lookup, by the name given to add(String, Bitmap).
			int textureid = stringTextureMap.get(key);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[textureid]);
		}
		catch (Exception e) {
			//Keep going damnit
		}
	}
	
	private static ByteBuffer extract(Bitmap bmp) {
        ByteBuffer bb = ByteBuffer.allocateDirect(bmp.getHeight()*bmp.getWidth()*4);
        bb.order(ByteOrder.nativeOrder());
        IntBuffer ib = bb.asIntBuffer();

        for (int y = bmp.getHeight()-1; y > -1; y--) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                //pix contains the ARGB value in the form of AARRGGBB
                int pix = bmp.getPixel(x,bmp.getHeight()-y-1);

                ib.put(pix);
            }
        }
        bb.position(0);
        return bb;
    }
	
	/**
	 * Grows the array by one copy per call. A repeated id keeps both entries, and textureMap ends
	 * up pointing at the later slot.
	 */
	public void add(int resource) {
		if (textureFiles != null) {
			int[] newarray = new int[textureFiles.length + 1];
			
			for (int i = 0; i < textureFiles.length; i++) {
				newarray[i] = textureFiles[i];
			}
			
			newarray[textureFiles.length] = resource;
			textureFiles = newarray;
		
		}
		else {
			textureFiles = new int[1];
			textureFiles[0] = resource;
		}
	}
	
	/**
	 * Only queues the bitmap, which is uploaded on the next loadTextures call. A repeated name
	 * keeps both entries, and the later one wins in stringTextureMap.
	 */
	public void add(String key, Bitmap bmp) {
		textureKeys.add(new TextureKey(key, bmp));
	}
	
	private class TextureKey {
		String name;
		Bitmap texture;
		
		public TextureKey(String name, Bitmap texture) {
			this.name = name;
			this.texture = texture;
		}
	}
}
