/*
 * Draws an exhibition floor plan with OpenGL ES 1.x. Booths are read from the SQLite database and
 * drawn as filled, outlined polygons, coloured by selection, filter and bookmark state, with their
 * numbers as text and an optional background image underneath. onSurfaceCreated packs all geometry
 * into one vertex buffer and one texture-coordinate buffer: booth outlines first, then glyph
 * quads, then six background vertices; onDrawFrame draws ranges of them by offset. zoomLevel,
 * offsetX and offsetY form the view transform shared by drawing, hit testing and the zoom and
 * scroll methods, and constrainMap keeps it inside mapWidth × mapHeight. It relies on
 * GLSurfaceView calling onSurfaceCreated before onSurfaceChanged and onDrawFrame.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.talnora.android.followme.tristar_aua11.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLMapRenderer implements GLSurfaceView.Renderer {

    /**
     * Callbacks to the owning view: animateTransition brackets its loop with startAnimation and
     * endAnimation, and zoomChanged follows each zoom change made by onSurfaceChanged or
     * animateTransition.
     */
    public interface DrawCallback {
        void requestRedraw();
        void startAnimation();
        void endAnimation();
        void zoomChanged();
    }

    /**
     * One booth polygon; offset and numberOfVerticies count whole vertices (not floats) in
     * boothVerticies, and min/max give its bounding box. backgroundColor is a packed 0xRRGGBB
     * colour when non-negative; -2 means the booth is neither filled, outlined nor labelled.
     */
    public class Booth {
        int rowid;
        public String number;
        /**
         * Stays null when no exhibitor row is linked; each membership check in onDrawFrame tests
         * for null first.
         */
        public ArrayList<String> exhibitorIds;

        int offset;
        int numberOfVerticies;

        float minX;
        float minY;
        float maxX;
        float maxY;
        int backgroundColor;
    }

    GLTextures textures;
    /**
     * Screen pixels per map unit; at 2.0 one map unit covers two pixels.
     */
    float zoomLevel = 1.0f;
    float minZoomLevel = 1;
    /**
     * Translation in map units applied after scaling; constrainMap keeps it at or below 0, so
     * -offsetX is the left edge of the visible map.
     */
    float offsetX = 0;
    float offsetY = 0;

    FloatBuffer boothVerticies;
    FloatBuffer boothTextureVerticies;
    /**
     * Values view of the HashMap built in onSurfaceCreated, so iteration follows hash order, which
     * decides which booth getBoothAt finds first.
     */
    Collection<Booth> allBooths;

    GLFont helvetica;
    /**
     * Glyph vertices start right after the booth vertices; the count is six per character of every
     * non-null booth number.
     */
    int helveticaVertexOffset;
    int helveticaVertexCount;

    /**
     * Matched against booth rowids only in onSurfaceCreated, so setInitialBooth has to be called
     * before the surface is created.
     */
    long initialBoothId;
    Booth initialBooth;

    String selectedExhibitor;
    HashSet<String> bookmarks;
    HashSet<String> filters;

    /**
     * Only the first onSurfaceChanged sets the starting zoom; later size changes keep the current
     * zoom and offsets.
     */
    boolean firstAppearance = true;

    /**
     * Largest booth x and y seen, replaced by the scaled background size when a background loads;
     * used for minZoomLevel and constrainMap.
     */
    float mapWidth;
    float mapHeight;

    boolean drawBackground;

    float maxZoomLevel;

    /**
     * Surface size in pixels, set by onSurfaceChanged and 0 before it.
     */
    private int width;
    private int height;
    

    private final DrawCallback owner;
    private final GLMap.Place place;
    private final Context context;
    
    /**
     * A non-null exhibitor takes over from initialBooth as the highlight for booths that have
     * exhibitors.
     */
    public void setSelectedExhibitor(String exhibitorId) {
        selectedExhibitor = exhibitorId;
    }

    public void setInitialBooth(long boothId) {
        initialBoothId = boothId;
    }

    /**
     * The set is kept by reference and read on every frame.
     */
    public void setBookmarkedBooths(HashSet<String> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public void setFilteredBooths(HashSet<String> filters) {
        this.filters = filters;
    }

    public GLMapRenderer(Context ctx, DrawCallback owner, GLMap.Place place) {
    	
        this.owner = owner;
        this.place = place;
        
        this.context = ctx;
    }

    public void onDrawFrame(GL10 gl) {
        gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        gl.glLoadIdentity();
        // Scale then translate, so a map point p lands on screen at zoomLevel * (p + offset).
        gl.glScalef(zoomLevel, zoomLevel, 1);
        gl.glTranslatef(offsetX, offsetY, -1);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);


        gl.glEnable(GL10.GL_TEXTURE_2D);

        // The background quad follows the glyph vertices and is drawn before the place
        // translation, so it is not shifted by place.offsetX/Y.
        if (drawBackground) {
            textures.setTexture("bg");

            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
            gl.glColor4f(1, 1, 1, 0.0f); // Don't tint

            gl.glDrawArrays(GL10.GL_TRIANGLES, helveticaVertexOffset + helveticaVertexCount, 6);
        }


        // Booth outlines and labels are in place coordinates, hence the extra shift by the place
        // offset.
        gl.glTranslatef(-place.offsetX, -place.offsetY, 0.0f);
        textures.setTexture(R.drawable.default_booth);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

        // Visible rectangle in place coordinates, used for culling; e.g. offsetX -100,
        // place.offsetX 50, width 800, zoom 2 gives 150 to 550.
        float viewMinX = -offsetX + place.offsetX;
        float viewMinY = -offsetY + place.offsetY;
        float viewMaxX = viewMinX + width / zoomLevel;
        float viewMaxY = viewMinY + height / zoomLevel;
        
        for(Booth b: allBooths) {
            if (!(b.numberOfVerticies > 0 && !(b.minX >= viewMaxX) && !(b.maxX <= viewMinX) || b.minY >= viewMaxY || b.maxY <= viewMinY)) continue;


            boolean selected = false;
            boolean favorited = false;
            boolean filtered = false;
            // The else branch runs when no exhibitor is selected or this booth has no exhibitors,
            // so the initial booth can still be highlighted then.
            if (selectedExhibitor != null && b.exhibitorIds != null) {
                for (String ex: b.exhibitorIds) {
                    if (ex.equals(selectedExhibitor)) {
                        selected = true;
                        break;
                    }
                }
            }
            else if (initialBooth == b) {
                selected = true;
            }
            if (bookmarks != null && b.exhibitorIds != null) {
                for (String ex: b.exhibitorIds) {
                    if (bookmarks.contains(ex)) {
                        favorited = true;
                        break;
                    }
                }
            }
            if (filters != null && b.exhibitorIds != null) {
                for (String ex: b.exhibitorIds) {
                    if (filters.contains(ex)) {
                        filtered = true;
                        break;
                    }
                }
            }
            // Priority is selected, then filtered, favorited, the booth's own colour, then the
            // normal colour; a packed 0xcc0000 unpacks to (0.8, 0, 0).
            if(selected) {
                int highlightColor = SyncEngine.colorNamed(context, "highlightedBoothColor", 0xcc0000);
                gl.glColor4f(((highlightColor >>> 16) & 0xff) / 255.0f, ((highlightColor >>> 8) & 0xff) / 255.0f, (highlightColor & 0xff) / 255.0f, 0.0f); // Selected color
            }
            else {
                if (filtered) {
                    int color = SyncEngine.colorNamed(context, "filteredBoothColor", 0xc14401);
                    gl.glColor4f(((color >>> 16) & 0xff) / 255.0f, ((color >>> 8) & 0xff) / 255.0f, (color & 0xff) / 255.0f, 0.0f);
                } else if (favorited) {
                    int color = SyncEngine.colorNamed(context, "favoritedBoothColor", 0xcccc00);
                    gl.glColor4f(((color >>> 16) & 0xff) / 255.0f, ((color >>> 8) & 0xff) / 255.0f, (color & 0xff) / 255.0f, 0.0f);
                } else if (b.backgroundColor >= 0) {
                    gl.glColor4f((b.backgroundColor >> 16) / 255.0f, ((b.backgroundColor >> 8) & 0xff) / 255.0f, (b.backgroundColor & 0xff) / 255.0f, 0.0f);
                } else if (b.backgroundColor == -2) {
                    // Transparent booth, not drawn
                    continue;
                }
                else {
                    int color = SyncEngine.colorNamed(context, "normalBoothColor", 0xcccccc);
                    gl.glColor4f(((color >>> 16) & 0xff) / 255.0f, ((color >>> 8) & 0xff) / 255.0f, (color & 0xff) / 255.0f, 0.0f); // Normal color
                }
            }
            // A fan from the first vertex fills convex outlines exactly.
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, b.offset, b.numberOfVerticies);

            gl.glColor4f(0, 0, 0, 1.0f);
            // The line loop closes the outline from the last vertex back to the first.
            gl.glDrawArrays(GL10.GL_LINE_LOOP, b.offset, b.numberOfVerticies);
        }

        gl.glEnable(GL10.GL_BLEND);
        // Glyphs are blended additively with GL_ONE, GL_ONE in a single call, since drawText wrote
        // them contiguously from helveticaVertexOffset.
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_BLEND);

        helvetica.set();
        gl.glColor4f(1, 1, 1, 1);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
        gl.glDrawArrays(GL10.GL_TRIANGLES, helveticaVertexOffset, helveticaVertexCount);

        gl.glDisable(GL10.GL_BLEND);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;

        // Zoom at which the whole map fits; an 800×480 surface and a 1600×1200 map give min(0.5,
        // 0.4) = 0.4. With no coordinates and no background, both sizes are 0 and the float
        // division gives Infinity.
        minZoomLevel = Math.min((float) width / mapWidth, (float) height / mapHeight);

        if (firstAppearance) {
            if (initialBooth != null) {
                // The initial booth fills a quarter of the tighter dimension; a 50×20 booth on
                // 800×480 gives min(4, 6) = 4.
                double scale = Math.min(
                        width / (double) (initialBooth.maxX - initialBooth.minX) / 4.0,
                        height / (double) (initialBooth.maxY - initialBooth.minY) / 4.0);
                zoomLevel = (float)scale;
                // Puts the booth centre c at the screen centre: offset = width/zoom/2 - c, so zoom
                // * (c + offset) = width/2.
                offsetX = (float)-((initialBooth.minX - place.offsetX - width/zoomLevel/2) + (initialBooth.maxX - initialBooth.minX) / 2.0);
                offsetY = (float)-((initialBooth.minY - place.offsetY - height/zoomLevel/2) + (initialBooth.maxY - initialBooth.minY) / 2.0);
                // Near the map edges constrainMap can move the booth away from the exact centre.
                constrainMap();
            }
            else {
                zoomLevel = minZoomLevel;
            }
            firstAppearance = false;
        }

        owner.zoomChanged();

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Pixel units with top set to 0 and bottom to height, so y grows downward as in touch
        // coordinates.
        gl.glOrthof(0, width, height, 0, 0, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);


    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Bitmap background = null;
        // The background is drawn only when imageForURL returned a bitmap.
        drawBackground = false;

        if (place.backgroundImageURL != null) {
            background = ImageCaching.imageForURL(context, place.backgroundImageURL, false);
            if (background != null) {
                drawBackground = true;
            }
        }

        SQLiteDatabase db = FMDatabase.getDatabase(context);

        // Only plain booths of this place are loaded, keyed by rowid; each number's glyph vertices
        // are counted here so the buffers can be sized before any text is built.
        Cursor boothsc = db.rawQuery("SELECT rowid, number, backgroundColor FROM booths WHERE (type is null or type = 'booth') AND placeId = ?", new String[]{Long.toString(place.id)});
        HashMap<Integer, Booth> boothNumbers = new HashMap<Integer, Booth>();
        helveticaVertexCount = 0;
        while(boothsc.moveToNext()) {
            Booth b = new Booth();
            b.rowid = boothsc.getInt(0);
            b.number = boothsc.getString(1);
            b.backgroundColor = boothsc.getInt(2);

            if (b.rowid == initialBoothId) {
                initialBooth = b;
            }

            if (b.number != null) {
                helveticaVertexCount += b.number.length() * 6; // 2 triangles * 3 verticies per character
            }
            boothNumbers.put(b.rowid, b);
        }
        boothsc.close();

        // Rows for booths not loaded above, such as other types, are dropped by the null check; a
        // booth with several exhibitors gets one entry per row.
        Cursor exhibitorsc = db.rawQuery("SELECT booths.rowid, exhibitors.serverId FROM booths INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid INNER JOIN exhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId WHERE booths.placeId = ?", new String[]{Long.toString(place.id)});
        while(exhibitorsc.moveToNext()) {
            Booth b = boothNumbers.get(exhibitorsc.getInt(0));
            if (b != null) {
                if (b.exhibitorIds == null) {
                    b.exhibitorIds = new ArrayList<String>();
                }
                b.exhibitorIds.add(exhibitorsc.getString(1));
            }
        }
        exhibitorsc.close();

        // The loop below treats each run of consecutive rows with the same boothId as one polygon,
        // so it depends on rows arriving grouped by booth.
        Cursor coordinatesc = db.rawQuery("SELECT boothCoordinates.boothId, boothCoordinates.x, boothCoordinates.y FROM boothCoordinates INNER JOIN booths ON booths.rowid = boothCoordinates.boothId WHERE booths.placeId = ?", new String[]{Long.toString(place.id)});
        int boothCoordinateCount = coordinatesc.getCount();
         
        // Three floats of 4 bytes per vertex; 100 coordinates and 24 glyph vertices give (300 + 72
        // + 18) * 4 = 1560 bytes. Native byte order is what GL reads from direct buffers.
        ByteBuffer vbb = ByteBuffer.allocateDirect(
                (boothCoordinateCount * 3 + helveticaVertexCount * 3 + 18) // Booth verticies + helvetica verticies + background 3d
                        *32 // bits per float
                / 8); // bits -> bytes
        vbb.order(ByteOrder.nativeOrder());
        boothVerticies = vbb.asFloatBuffer();

        // Same layout with two floats per vertex, plus 12 floats for the background.
        vbb = ByteBuffer.allocateDirect(
                (boothCoordinateCount * 2 + helveticaVertexCount * 2 + 12) // Booth texture coord + helvetica texture coord + background 2d
                        *32 // bits per float
                / 8); // bits -> bytes
        vbb.order(ByteOrder.nativeOrder());
        boothTextureVerticies = vbb.asFloatBuffer();

        Booth currentBooth = null;
        int currentIndex = 0;
        while(coordinatesc.moveToNext()) {
            // On a new boothId the previous booth is finished: its texture coordinates are
            // normalised to its bounding box, so x = 15 in a box from 10 to 30 becomes 0.25.
            if (currentBooth == null || currentBooth.rowid != coordinatesc.getInt(0)) {
                if (currentBooth != null && currentBooth.numberOfVerticies > 0) {
                    float width = currentBooth.maxX - currentBooth.minX;
                    float height = currentBooth.maxY - currentBooth.minY;

                     for(int i = 0; i < currentBooth.numberOfVerticies; i++) {
                        float x = boothVerticies.get(3 * (currentBooth.offset + i));
                        float y = boothVerticies.get(3 * (currentBooth.offset + i) + 1);

                        boothTextureVerticies.put(2 * (currentBooth.offset + i), (x - currentBooth.minX) / width);
                        boothTextureVerticies.put(2 * (currentBooth.offset + i) + 1, (y - currentBooth.minY) / height);
                    }
                }
                try {
                    currentBooth = boothNumbers.get(coordinatesc.getInt(0));
                    if (currentBooth != null) {
                        // currentIndex counts floats, so dividing by 3 gives the booth's first
                        // vertex.
                        currentBooth.offset = currentIndex/3;
                        currentBooth.minX = Float.MAX_VALUE;
                        currentBooth.minY = Float.MAX_VALUE;
                    }
                }
                catch (Exception e) {
                    currentBooth = null;
                }
            }
            if (currentBooth != null) {
                float x = coordinatesc.getFloat(1);
                float y = coordinatesc.getFloat(2);
                // The map extent is measured from 0 to the largest coordinate over all booths.
                mapWidth = Math.max(mapWidth, x);
                mapHeight = Math.max(mapHeight, y);
                currentBooth.minX = Math.min(x, currentBooth.minX);
                currentBooth.minY = Math.min(y, currentBooth.minY);
                currentBooth.maxX = Math.max(x, currentBooth.maxX);
                currentBooth.maxY = Math.max(y, currentBooth.maxY);

                // Absolute puts leave the buffer position at 0, which is where glVertexPointer
                // starts reading.
                boothVerticies.put(currentIndex, x);
                boothVerticies.put(currentIndex + 1, y);
                boothVerticies.put(currentIndex + 2, 0);

                currentIndex += 3;
                currentBooth.numberOfVerticies += 1;
            }
        }
        coordinatesc.close();

        allBooths = boothNumbers.values();

        helvetica = new GLFont(gl, context, R.drawable.helvetica, R.raw.helvetica);

        // Each label starts charCtr * 6 vertices past the booth vertices, matching the
        // six-per-character count; its height is the smaller of half the booth height and the
        // height that fits the number in the booth width.
        helveticaVertexOffset = boothCoordinateCount;
        int charCtr = 0;
        for (Booth booth: allBooths) {
            if (booth.number != null && booth.backgroundColor != -2) {
                float boothWidth = booth.maxX - booth.minX;
                float boothHeight = booth.maxY - booth.minY;
                float heightToFitWidth = helvetica.heightToFitTextInWidth(booth.number, boothWidth);
                
                helvetica.drawText(gl, booth.number, booth.minX, booth.minY, 0, Math.min(boothHeight / 2, heightToFitWidth), boothVerticies, boothTextureVerticies, charCtr * 6 + helveticaVertexOffset);

                charCtr += booth.number.length();
            }
        }


        // Two triangles cover (0,0) to (w,h), where w and h are the bitmap size divided by
        // backgroundImageScale; a 2000×1000 bitmap at scale 2 gives 1000×500. Texture corners map
        // 0 and 1 to the same corners.
        if (background != null) {
            int backgroundVertexOffset = boothCoordinateCount + helveticaVertexCount;

            boothVerticies.put(backgroundVertexOffset * 3 + 0, 0);
            boothVerticies.put(backgroundVertexOffset * 3 + 1, 0);
            boothVerticies.put(backgroundVertexOffset * 3 + 2, 0);
            boothVerticies.put(backgroundVertexOffset * 3 + 3, 0);
            boothVerticies.put(backgroundVertexOffset * 3 + 4, background.getHeight() / place.backgroundImageScale);
            boothVerticies.put(backgroundVertexOffset * 3 + 5, 0);
            boothVerticies.put(backgroundVertexOffset * 3 + 6, background.getWidth() / place.backgroundImageScale);
            boothVerticies.put(backgroundVertexOffset * 3 + 7, 0);
            boothVerticies.put(backgroundVertexOffset * 3 + 8, 0);
            boothVerticies.put(backgroundVertexOffset * 3 + 9, 0);
            boothVerticies.put(backgroundVertexOffset * 3 + 10, background.getHeight() / place.backgroundImageScale);
            boothVerticies.put(backgroundVertexOffset * 3 + 11, 0);
            boothVerticies.put(backgroundVertexOffset * 3 + 12, background.getWidth() / place.backgroundImageScale);
            boothVerticies.put(backgroundVertexOffset * 3 + 13, background.getHeight() / place.backgroundImageScale);
            boothVerticies.put(backgroundVertexOffset * 3 + 14, 0);
            boothVerticies.put(backgroundVertexOffset * 3 + 15, background.getWidth() / place.backgroundImageScale);
            boothVerticies.put(backgroundVertexOffset * 3 + 16, 0);
            boothVerticies.put(backgroundVertexOffset * 3 + 17, 0);

            boothTextureVerticies.put(backgroundVertexOffset * 2 + 0, 0);
            boothTextureVerticies.put(backgroundVertexOffset * 2 + 1, 0);
            boothTextureVerticies.put(backgroundVertexOffset * 2 + 2, 0);
            boothTextureVerticies.put(backgroundVertexOffset * 2 + 3, 1);
            boothTextureVerticies.put(backgroundVertexOffset * 2 + 4, 1);
            boothTextureVerticies.put(backgroundVertexOffset * 2 + 5, 0);
            boothTextureVerticies.put(backgroundVertexOffset * 2 + 6, 0);
            boothTextureVerticies.put(backgroundVertexOffset * 2 + 7, 1);
            boothTextureVerticies.put(backgroundVertexOffset * 2 + 8, 1);
            boothTextureVerticies.put(backgroundVertexOffset * 2 + 9, 1);
            boothTextureVerticies.put(backgroundVertexOffset * 2 + 10, 1);
            boothTextureVerticies.put(backgroundVertexOffset * 2 + 11, 0);
        }


        gl.glEnable(GL10.GL_DEPTH_BUFFER_BIT);

        // The pointers are set once here; onDrawFrame only selects ranges of these buffers.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, boothVerticies);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, boothTextureVerticies);

        // "bg" is the key onDrawFrame selects the background by.
        textures = new GLTextures(gl, context);
        textures.add(R.drawable.default_booth);
        textures.add(R.drawable.highlighted_booth);
        if (background != null) {
            textures.add("bg", background);

            // With a background, the map size becomes its scaled size instead of the booth extent.
            float newWidth = background.getWidth() / place.backgroundImageScale;
            float newHeight = background.getHeight() / place.backgroundImageScale;
            mapWidth = newWidth;
            mapHeight = newHeight;
        }
        textures.loadTextures();

    }

    /**
     * Clamps offsets so the view stays inside the map, pinning to 0 when the map is smaller than
     * the view. Example: mapWidth 1000, width 800, zoom 2 shows 400 units; offsetX -700 puts the
     * right edge at 1100, so offsetX becomes -600.
     */
    private void constrainMap() {
        if (offsetX > 0) offsetX = 0;
        if (offsetY > 0) offsetY = 0;
        if (-offsetX + width / zoomLevel > mapWidth) {
            if (width / zoomLevel > mapWidth) {
                offsetX = 0;
            }
            else {
                offsetX = -(mapWidth - width / zoomLevel);
            }
        }
        if (-offsetY + height / zoomLevel > mapHeight) {
            if (height / zoomLevel > mapHeight) {
                offsetY = 0;
            }
            else {
                offsetY = -(mapHeight - height / zoomLevel);
            }
        }
    }

    public void zoomIn(float tappedX, float tappedY) {
        // Puts the tapped point at the screen centre after doubling: its map point p =
        // tappedX/zoom - offsetX gives 2·zoom·(p + newOffsetX) = width/2. width/4 is integer
        // division.
        float newOffsetX = offsetX - tappedX / zoomLevel + width / 4 / zoomLevel;
        float newOffsetY = offsetY - tappedY / zoomLevel + height / 4 / zoomLevel;
        float newZoomLevel = zoomLevel * 2;
        animateTransition(newOffsetX, newOffsetY, newZoomLevel);
    }

    private void animateTransition(float newOffsetX, float newOffsetY, float newZoomLevel) {
        // The target is applied, constrained and read back, then the start values are restored so
        // the animation starts from the current view.
        float oldOffsetX = offsetX;
        float oldOffsetY = offsetY;
        float startZoomLevel = zoomLevel;
        
        offsetX = newOffsetX;
        offsetY = newOffsetY;
        zoomLevel = newZoomLevel;

        constrainMap();

        float endOffsetX = offsetX;
        float endOffsetY = offsetY;
        float endZoomLevel = zoomLevel;

        offsetX = oldOffsetX;
        offsetY = oldOffsetY;
        zoomLevel = startZoomLevel;

        long startTime = SystemClock.currentThreadTimeMillis();
        owner.startAnimation();

        // Holds the calling thread for 300 ms as measured by currentThreadTimeMillis, writing
        // linearly interpolated values each pass; at 150 ms a zoom from 1 to 2 reads 1.5.
        while (true) {
            long newTime = SystemClock.currentThreadTimeMillis();
            float percent = (float)(newTime - startTime) / 300;

            if (percent > 1.0f) {
                break;
            }

            offsetX = (endOffsetX - oldOffsetX) * percent + oldOffsetX;
            offsetY = (endOffsetY - oldOffsetY) * percent + oldOffsetY;
            zoomLevel = (endZoomLevel - startZoomLevel) * percent + startZoomLevel;
        }

        owner.endAnimation();

        // Sets the exact target, since the loop stops before reaching 100 %.
        offsetX = endOffsetX;
        offsetY = endOffsetY;
        zoomLevel = endZoomLevel;
        owner.zoomChanged();
    }

    public void zoomIn() {
        // The same formula as the tap version, with the tap at the screen centre, keeps the
        // current centre fixed.
        float newOffsetX = offsetX - width/2 / zoomLevel + width/4 / zoomLevel;
        float newOffsetY = offsetY - height/2 / zoomLevel + height/4 / zoomLevel;
        float newZoomLevel = zoomLevel * 2;

        animateTransition(newOffsetX, newOffsetY, newZoomLevel);
    }

    public boolean canZoomOut() {
        return (zoomLevel > minZoomLevel);
    }

    public boolean zoomOut() {
        if (zoomLevel > minZoomLevel) {
            // Halves the zoom but never below minZoomLevel; offsets are kept and constrainMap
            // inside animateTransition adjusts them.
            animateTransition(offsetX, offsetY, Math.max(minZoomLevel, zoomLevel / 2.0f));
            return true;
        }
        return false;
    }

    public void zoomOutFully() {
        // Sets the zoom directly, without animation, constrainMap or zoomChanged.
        zoomLevel = minZoomLevel;
    }

    public void scroll(float x, float y) {
        // Converts a drag in pixels to map units in the opposite direction; 100 px at zoom 2 moves
        // 50 units.
        offsetX -= x / zoomLevel;
        offsetY -= y / zoomLevel;

        constrainMap();
    }

    // 2D line intersection
    private boolean linesIntersect(float p1x, float p1y, float p2x, float p2y, float p3x, float p3y, float p4x, float p4y) {
        // Zero-length segments and parallel ones, whose direction cosine is ±1, never count.
        // Otherwise the lines' crossing point is found from ua, and it lies on both segments when
        // its distances to each pair of endpoints sum to that segment's length within 1e-5.
        // Example: (0,0)-(2,0) and (1,-1)-(1,1) give div 4, ua 0.5, point (1,0), sums 2 and 2, so
        // true.
        if (
            (p1x == p2x && p1y == p2y) ||
            (p3x == p4x && p3y == p4y)) {
            return false;
        }

        float xD1 = p2x - p1x;
        float xD2 = p4x - p3x;
        float yD1 = p2y - p1y;
        float yD2 = p4y - p3y;
        float xD3 = p1x - p3x;
        float yD3 = p1y - p3y;

        float len1 = (float)Math.sqrt(xD1 * xD1 + yD1 * yD1);
        float len2 = (float)Math.sqrt(xD2 * xD2 + yD2 * yD2);

        float dot = xD1 * xD2 + yD1 * yD2;

        float deg = dot / (len1 * len2);

        if (Math.abs(deg) == 1) {
            return false;
        }

        float div = yD2 * xD1 - xD2 * yD1;

        float ua = (xD2 * yD3 - yD2 * xD3) / div;

        float ptx = p1x + ua * xD1;
        float pty = p1y + ua * yD1;

        xD1 = ptx - p1x;
        xD2 = ptx - p2x;
        yD1 = pty - p1y;
        yD2 = pty - p2y;
        float segmentLen1 = (float)(Math.sqrt(xD1 * xD1 + yD1 * yD1) + Math.sqrt(xD2 * xD2 + yD2 * yD2));

        xD1 = ptx - p3x;
        xD2 = ptx - p4x;
        yD1 = pty - p3y;
        yD2 = pty - p4y;
        float segmentLen2 = (float)(Math.sqrt(xD1 * xD1 + yD1 * yD1) + Math.sqrt(xD2 * xD2 + yD2 * yD2));

        return !(Math.abs(len1 - segmentLen1) > 0.00001 || Math.abs(len2 - segmentLen2) > 0.00001);
    }


    // Point-in-polygon test: counts edge crossings of a horizontal ray towards x = 0
    public Booth getBoothAt(float locationX, float locationY) {
        // Inverts the onDrawFrame transform from screen pixels to place coordinates. Edges wrap
        // from the last vertex to the first, an odd crossing count means inside, and the first
        // such booth in allBooths is returned, or null when there is none.
        float x = (locationX) / zoomLevel - offsetX + place.offsetX;
        float y = (locationY) / zoomLevel - offsetY + place.offsetY; 
        
        for (Booth b: allBooths) {
            if (b.numberOfVerticies <= 0) continue;

            int intersections = 0;
            for(int i = 0; i < b.numberOfVerticies; i++) {
                int ind1 = b.offset + i;
                int ind2 = b.offset + (i + 1 == b.numberOfVerticies ? 0 : i + 1);

                float x1 = boothVerticies.get(3 * ind1);
                float y1 = boothVerticies.get(3 * ind1 + 1);
                float x2 = boothVerticies.get(3 * ind2);
                float y2 = boothVerticies.get(3 * ind2 + 1);

                if (linesIntersect(x, y, 0, y, x1, y1, x2, y2)) {
                    intersections++;
                }
            }

            if (intersections % 2 != 0) {
                return b;
            }
        }

        return null;
    }
}
