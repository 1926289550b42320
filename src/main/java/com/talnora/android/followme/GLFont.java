/*
 * Draws text with OpenGL ES from a bitmap font. The font is described by a tab-separated
 * definition resource plus one texture. The constructor reads every definition line, loads the
 * bitmap through `GLTextures`, and builds a map from character code to `Glyph` metrics in atlas
 * pixels. `loadTextureCoordinates`, `drawText` and the measuring methods turn those metrics into
 * normalized texture coordinates, scaled quad positions or widths. Characters without a glyph fall
 * back to the '?' glyph. `set` binds the font texture for drawing.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class GLFont
{

	/**
	 * Each character is two separate triangles that share no vertices, matching `GL_TRIANGLES`, so
	 * six vertices per character.
	 */
	public static final int			CHAR_VERTEX_COUNT	= 6;
	public static final int			PRIMITIVE_INSTRUCTION	= GL10.GL_TRIANGLES; // The instruction used to draw primitives.

	GLTextures						textures;
	/**
	 * These are the atlas size in pixels and the divisors that turn glyph pixel positions into
	 * 0..1 texture coordinates.
	 */
	float							mapWidth, mapHeight;

	int								bitmapId;
	HashMap<Integer, Glyph>			glyphMap;

	/**
	 * Read errors are swallowed, so lines read before a failure are still parsed. A
	 * characterRecord's columns are: code, height, ascent, width, left, leftOffset, top and
	 * advance.
	 */
	public GLFont(GL10 gl, Context ctx, int bitmapId, int defId)
	{

		InputStream in = ctx.getResources().openRawResource(defId);
		ArrayList<String[]> defLines = new ArrayList<String[]>();
		
		try
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = r.readLine()) != null)
			{
				// Every line is split on tabs, and its first field selects the record kind.
				defLines.add(line.split("\t"));
			}

			in.close();
		}
		catch (Exception e)
		{}

		textures = new GLTextures(gl, ctx);
		textures.add(bitmapId);
		this.bitmapId = bitmapId;
		textures.loadTextures();

		glyphMap = new HashMap<Integer, GLFont.Glyph>();

		for (String[] line : defLines)
		{
			// Unknown record kinds are ignored. A characterRecord with fewer than nine fields
			// throws `ArrayIndexOutOfBoundsException`.
			if ("characterRecord".equals(line[0]))
			{
				Glyph g = new Glyph();

				int c = Integer.parseInt(line[1]);
				g.height = Float.parseFloat(line[2]);
				g.ascent = Float.parseFloat(line[3]);
				g.width = Float.parseFloat(line[4]);
				g.mapLocLeft = Float.parseFloat(line[5]);
				g.leftOffset = Float.parseFloat(line[6]);
				g.mapLocTop = Float.parseFloat(line[7]);
				g.advance = Float.parseFloat(line[8]);

				glyphMap.put(c, g);
			}
			else if ("fontMapWidth".equals(line[0]))
			{
				// If the definition lacks these records the sizes stay 0, and every texture
				// coordinate becomes a division by zero.
				mapWidth = Integer.parseInt(line[1]);
			}
			else if ("fontMapHeight".equals(line[0]))
			{
				mapHeight = Integer.parseInt(line[1]);
			}
		}
		
	}

	/**
	 * Counts coordinate pairs, four corners per glyph. That is half the number of floats
	 * `loadTextureCoordinates` writes.
	 */
	public int textureCoordinateCount()
	{
		return glyphMap.size() * 4;
	}

	/**
	 * Uses absolute puts, so the buffer position is unchanged. Glyphs take 8-float slots in
	 * `HashMap` iteration order, and each glyph records its slot. Corner order is top-left,
	 * bottom-left, bottom-right, top-right.
	 */
	public void loadTextureCoordinates(FloatBuffer buffer, int offset)
	{

		int i = 0;

		for (Glyph glyph : glyphMap.values())
		{
			glyph.textureCoordinateOffset = (i * 8) + offset;
			buffer.put((i * 8) + offset, glyph.mapLocLeft/mapWidth);
			buffer.put((i * 8) + offset + 1, glyph.mapLocTop/mapHeight);
			buffer.put((i * 8) + offset + 2, glyph.mapLocLeft/mapWidth);
			buffer.put((i * 8) + offset + 3, (glyph.mapLocTop + glyph.height)/mapHeight);
			buffer.put((i * 8) + offset + 4, (glyph.mapLocLeft + glyph.width)/mapWidth);
			buffer.put((i * 8) + offset + 5, (glyph.mapLocTop + glyph.height)/mapHeight);

			buffer.put((i * 8) + offset + 6, (glyph.mapLocLeft + glyph.width)/mapWidth);
			buffer.put((i * 8) + offset + 7, glyph.mapLocTop/mapHeight);
			i++;
		}
	}

	/**
	 * `index` counts vertices. Character i writes 12 texture floats from `index*2 + i*12` and 18
	 * position floats from `index*3 + i*18`. With index 6, the second character writes texture
	 * floats 24–35 and positions 36–53. The buffers need room for six vertices per character.
	 */
	public void drawText(GL10 gl, String text, float x, float y, float z, float height, FloatBuffer verticies, FloatBuffer textureCoordinates, int index)
	{

		for (int i = 0; i < text.length(); i++)
		{

			char t = text.charAt(i);
			Glyph glyph = glyphMap.get((int) t);
			
			if (glyph == null)
				glyph = glyphMap.get((int) '?');

			// Texture corners for the two triangles are top-left, bottom-left, bottom-right, then
			// top-left, bottom-right, top-right.
			textureCoordinates.put((index * 2) + (i * 12), glyph.mapLocLeft/mapWidth);
			textureCoordinates.put((index * 2) + (i * 12) + 1, glyph.mapLocTop/mapHeight);
			textureCoordinates.put((index * 2) + (i * 12) + 2, glyph.mapLocLeft/mapWidth);
			textureCoordinates.put((index * 2) + (i * 12) + 3, (glyph.mapLocTop + glyph.height)/mapHeight);
			textureCoordinates.put((index * 2) + (i * 12) + 4, (glyph.mapLocLeft + glyph.width)/mapWidth);
			textureCoordinates.put((index * 2) + (i * 12) + 5, (glyph.mapLocTop + glyph.height)/mapHeight);
			textureCoordinates.put((index * 2) + (i * 12) + 6, glyph.mapLocLeft/mapWidth);
			textureCoordinates.put((index * 2) + (i * 12) + 7, glyph.mapLocTop/mapHeight);
			textureCoordinates.put((index * 2) + (i * 12) + 8, (glyph.mapLocLeft + glyph.width)/mapWidth);
			textureCoordinates.put((index * 2) + (i * 12) + 9, (glyph.mapLocTop + glyph.height)/mapHeight);
			textureCoordinates.put((index * 2) + (i * 12) + 10, (glyph.mapLocLeft + glyph.width)/mapWidth);
			textureCoordinates.put((index * 2) + (i * 12) + 11, glyph.mapLocTop/mapHeight);
			
			// The glyph is scaled uniformly so its bitmap height equals the requested height. A
			// glyph 32 high drawn at height 16 gets a scale of 0.5.
			float heightScale = (height / glyph.height);
	
			float scaledWidth = glyph.width * heightScale;
			float scaledLeftOffset = glyph.leftOffset * heightScale;
	
			// The position at y takes the glyph's top texture row, and y + height takes its bottom
			// row. `leftOffset` shifts the quad left of the pen.
			verticies.put((index * 3) + ((i * 18)), x - scaledLeftOffset);
			verticies.put((index * 3) + ((i * 18) + 1), y);
			verticies.put((index * 3) + ((i * 18) + 2), z);
			verticies.put((index * 3) + ((i * 18) + 3), x - scaledLeftOffset);
			verticies.put((index * 3) + ((i * 18) + 4), y + height);
			verticies.put((index * 3) + ((i * 18) + 5), z);
			verticies.put((index * 3) + ((i * 18) + 6), (x - scaledLeftOffset) + scaledWidth);
			verticies.put((index * 3) + ((i * 18) + 7), y + height);
			verticies.put((index * 3) + ((i * 18) + 8), z);
	
			verticies.put((index * 3) + ((i * 18) + 9), x - scaledLeftOffset);
			verticies.put((index * 3) + ((i * 18) + 10), y);
			verticies.put((index * 3) + ((i * 18) + 11), z);
			verticies.put((index * 3) + ((i * 18) + 12), (x - scaledLeftOffset) + scaledWidth);
			verticies.put((index * 3) + ((i * 18) + 13), y + height);
			verticies.put((index * 3) + ((i * 18) + 14), z);
			verticies.put((index * 3) + ((i * 18) + 15), (x - scaledLeftOffset) + scaledWidth);
			verticies.put((index * 3) + ((i * 18) + 16), y);
			verticies.put((index * 3) + ((i * 18) + 17), z);
	
			// The pen moves by the scaled advance, not the quad width, so glyph spacing follows
			// the font's advance values.
			x += glyph.advance * heightScale;
		}
	}
	
	/**
	 * Sums the scaled advances exactly as `drawText` moves its pen, ignoring `leftOffset`. An
	 * empty string gives 0.
	 */
	public float measureText(String text, float height)
	{

		float width = 0;

		for (int i = 0; i < text.length(); i++)
		{

			char t = text.charAt(i);
			Glyph glyph = glyphMap.get((int) t);
			
			if (glyph == null)
				glyph = glyphMap.get((int) '?');

			float heightScale = (height / glyph.height);
			width += glyph.advance * heightScale;
		}

		return width;
	}
	
	/**
	 * Uses unscaled advances and the height of the last character only. Advances totalling 200
	 * with a target of 100 give scale 0.5, so a last glyph 40 high returns 20. An empty string
	 * gives 0 × infinity, which is NaN for a positive target.
	 */
	public float heightToFitTextInWidth(String text, float targetWidth)
	{
		
		float width = 0;
		float height = 0;
		
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			Glyph g = glyphMap.get((int) c);
			
			if (g == null)
				g = glyphMap.get((int) '?');
			
			height = g.height;
			
			width += g.advance;
		}
		
		float scale = targetWidth / width;
		
		return height * scale;
	}

	/**
	 * Binds this font's texture. Call it before drawing the buffers filled by `drawText`.
	 */
	public void set()
	{
		textures.setTexture(bitmapId);
	}

	class Glyph
	{
		float		mapLocLeft;
		float		mapLocTop;
		float		height;
		float		ascent;
		float		width;
		float		advance;
		float		leftOffset;

		/**
		 * Set by `loadTextureCoordinates` to the float index of this glyph's 8 coordinates.
		 */
		int			textureCoordinateOffset;
	}
}
