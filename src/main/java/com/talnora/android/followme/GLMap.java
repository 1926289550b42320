/*
 * Interactive map screen that renders one place through `GLMapRenderer` in a `GLSurfaceView`.
 * `onCreate` reads the place row and any initial exhibitor or booth from the extras, hands them to
 * the renderer and renders only on demand. `onStart` reloads bookmarked exhibitors and the saved
 * category filter each time the screen becomes visible. Gestures drive the renderer: scrolling
 * pans, a single tap opens the tapped booth's exhibitor, and a double tap zooms, told apart by a
 * 300 ms timer. The renderer calls back through the `DrawCallback` methods to request frames,
 * switch continuous rendering on or off, and update the zoom-out button.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ZoomButtonsController;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class GLMap extends TimedActivity implements GestureDetector.OnGestureListener, ZoomButtonsController.OnZoomListener, GLMapRenderer.DrawCallback, ActionBar.ActionBarOnItemPressedListener
{
	
	/**
	 * Holds the row id and geometry of one places row. It is filled before being passed to the
	 * renderer's constructor.
	 */
	class Place
	{
		long id;
		String backgroundImageURL;
		float backgroundImageScale;
		float offsetX;
		float offsetY;
		float width;
		float height;
	}
	
	/**
	 * Number of places. The filter button appears only when there is exactly one.
	 */
	private int numOfMaps = 1;
	
	GLSurfaceView mGLView;
	GLMapRenderer mGLRenderer;
	GestureDetector mDetector;
	ZoomButtonsController mZoomButtonsController;
	
	Place place;
	
	/**
	 * Tap position relative to the GL view, stored for the timer task to read.
	 */
	float lastTapX;
	float lastTapY;
	
	/**
	 * `tapCount` is increased on the UI thread and read and reset on the timer's thread.
	 */
	Timer multiTapTimeout;
	int tapCount;
	/**
	 * Created in `onCreate` on the main thread. Timer tasks post their view and renderer work
	 * here.
	 */
	Handler handler;
	final Handler mHandler = new Handler();
	
	HashSet<String> filters;
	HashSet<String> bookmarks;
	
	
	public void requestRedraw()
	{
		mGLView.requestRender();
	}
	
	public void startAnimation()
	{
		// Begin rendering continuously
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		mGLView.requestRender();
	}
	
	public void endAnimation()
	{
		// Don't render until next demand arrives
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	/**
	 * Zoom-out stays enabled only while the renderer reports it can still zoom out.
	 */
	public void zoomChanged()
	{
		mZoomButtonsController.setZoomOutEnabled(mGLRenderer.canZoomOut());
	}

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        Bundle extras = getIntent().getExtras();
        
        place = new Place();
        
        setTimedAction("Interactive Map");
        
        String title = "Maps";
        String selectedExhibitor = null;
        long initialBoothId = 0;
        
        // Without extras, the place keeps zero fields and the title stays "Maps".
        if (extras != null) {
        	
        	if (extras.containsKey("id")) {
        		place.id = extras.getLong("id");
	        	
	        	Cursor placeCursor = FMDatabase.getDatabase(this).rawQuery(
						"SELECT backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name FROM places WHERE rowid = ?",
						new String[] { Long.toString(place.id) });
	        	
	        	// The place row is expected to exist, because the result of `moveToFirst` is not
	        	// checked.
	        	placeCursor.moveToFirst();
	        	
	        	place.backgroundImageURL = placeCursor.getString(0);
	        	place.backgroundImageScale = placeCursor.getFloat(1);
	        	// A zero or negative scale is replaced with 1.
	        	if (place.backgroundImageScale <= 0)
	        		place.backgroundImageScale = 1;
	        	place.offsetX = placeCursor.getFloat(2);
	        	place.offsetY = placeCursor.getFloat(3);
	        	place.width = placeCursor.getFloat(4);
	        	place.height = placeCursor.getFloat(5);
	        	setTimedId(placeCursor.getString(6));
	        	title = placeCursor.getString(7);
	        	
	        	placeCursor.close();
        	}
        	
        	if (extras.containsKey("selectedExhibitorId")) {
        		selectedExhibitor = extras.getString("selectedExhibitorId");
        	}
        	
        	// A numeric booth row id takes precedence over a server id. A server id with no
        	// matching booth leaves the id at 0.
        	if (extras.containsKey("initialBoothId")) {
        		initialBoothId = extras.getLong("initialBoothId");
        	} else if (extras.containsKey("initialBoothServerId") && extras.getString("initialBoothServerId") != null) {
        		Cursor c = FMDatabase.getDatabase(this).rawQuery(
        				"SELECT rowid FROM booths WHERE serverId = ?",
						new String[]{extras.getString("initialBoothServerId")});
        		if (c.moveToFirst()) {
        			initialBoothId = c.getLong(0);
        		}
        		c.close();
        	}
        }
        
        setContentView(R.layout.gl_map);
        
        mGLView = (GLSurfaceView) findViewById(R.id.glview);
        // The renderer gets the place, selection and initial booth before `setRenderer`, which
        // starts its rendering thread.
        mGLRenderer = new GLMapRenderer(this, this, place);
        mGLRenderer.setSelectedExhibitor(selectedExhibitor);
        mGLRenderer.setInitialBooth(initialBoothId);
        mGLView.setRenderer(mGLRenderer);
        
        // We'll only draw when we're asked to
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        
        mDetector = new GestureDetector(this);
        
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setOnItemPressedListener(this);
		actionBar.setText(title);
        
        /* 
         * Determine if there are multiple maps
         */
        Cursor mapsCount = FMDatabase.getDatabase(this).rawQuery("SELECT COUNT(rowid) FROM places LIMIT 0,1", null);
		
		// COUNT always returns exactly one row, so `moveToFirst` succeeds even with no places.
		mapsCount.moveToFirst();
		numOfMaps = mapsCount.getInt(0);
		mapsCount.close();
        /*
		 *  If there are filters available, add a button for them...
		 */
        if(SyncEngine.isFeatureEnabled(this, "mapFilters", true) && FMDatabase.queryHasResults(this, "SELECT rowid FROM categories LIMIT 0,1", null) && numOfMaps == 1) {
			SharedPreferences myPrefs = this.getSharedPreferences("FM_Filters", MODE_PRIVATE);
			// A primary category above 0 means a saved filter, so the active funnel icon is shown.
			// This button is item 0 in `onItemPressed`.
			if (myPrefs.getInt("FMPrimaryCategory", 0) > 0) {
				actionBar.addRightButton(getResources().getDrawable(R.drawable.funnel_small_active));
			} else {
				actionBar.addRightButton(getResources().getDrawable(R.drawable.funnel_small));
			}
		}
        
        // Zoom-out starts disabled and is enabled by the first zoom in. Auto-dismiss is off, and
        // `onDown` shows the controls on each touch.
        mZoomButtonsController = new ZoomButtonsController(mGLView);
        mZoomButtonsController.setOnZoomListener(this);
        mZoomButtonsController.setZoomInEnabled(true);
        mZoomButtonsController.setZoomOutEnabled(false);
        mZoomButtonsController.setAutoDismissed(false);

    }

	public void onVisibilityChanged(boolean visible)
	{}

	public void onZoom(boolean zoomIn)
	{
		
		// Zooming in always enables zoom-out. Zooming out redraws only when the renderer reports
		// that the zoom changed.
		if (zoomIn) {
			// zoom in
			mGLRenderer.zoomIn();
			mGLView.requestRender();
			mZoomButtonsController.setZoomOutEnabled(true);
		} else {
			// zoom out
			if (mGLRenderer.zoomOut()) {
				mGLView.requestRender();
				mZoomButtonsController.setZoomOutEnabled(mGLRenderer.canZoomOut());
			}
		}
		
	}

	/**
	 * Runs on every start, not once, so returning from `FilterSelection` or `ExhibitorDetail`
	 * picks up changed filters and bookmarks.
	 */
	protected void onStart()
	{

		super.onStart();

		// load bookmarked and filtered booths
		Cursor c = UserDatabase.getDatabase(this).query("userExhibitorTags", new String[]{"exhibitorServerId"}, null, null, null, null, null);
		bookmarks = new HashSet<String>();
		while (c.moveToNext()) {
			bookmarks.add(c.getString(0));
		}
		c.close();
		
		
		SharedPreferences myPrefs = this.getSharedPreferences("FM_Filters", MODE_PRIVATE);
		// A secondary category takes precedence over the primary one, and -1 means no filter.
		int catId = myPrefs.getInt("FMSecondaryCategory", -1);
		if (catId == -1) {
			catId = myPrefs.getInt("FMPrimaryCategory", -1);
		}
		filters = new HashSet<String>();
		if (catId != -1) {
			Cursor category = FMDatabase.getDatabase(this).query("categories", new String[]{"lowerHierarchyTest", "upperHierarchyTest"},
					"rowid = ?", new String[]{Integer.toString(catId)}, null, null, null);
			// A saved category that a later sync removed filters nothing.
			if (category.moveToFirst()) {
				// Categories are nested ranges: a match is any category whose range lies inside
				// the selected one, meaning the category itself and its descendants. With the
				// selection at 10..20, 12..15 matches and 21..30 does not. The set holds exhibitor
				// server ids.
				Cursor filter = FMDatabase.getDatabase(this).rawQuery(
						"SELECT exhibitors.serverId FROM exhibitors" +
						" INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid" +
						" INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId" +
						" WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ?",
						new String[]{Integer.toString(category.getInt(0)), Integer.toString(category.getInt(1))});
				while (filter.moveToNext()) {
					filters.add(filter.getString(0));
				}
				filter.close();
			}
			category.close();
		}
		
		mGLRenderer.setFilteredBooths(filters);
		mGLRenderer.setBookmarkedBooths(bookmarks);
		
		mGLView.requestRender();
		
	}
	
	/**
	 * Refreshes the funnel icon after `FilterSelection` may have changed the preferences. Index 0
	 * replaces the button added in `onCreate`.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		/*
		 *  Determine if there is already a filter category to show an active filter icon or not
		 */
		if(SyncEngine.isFeatureEnabled(this, "mapFilters", true) && FMDatabase.queryHasResults(this, "SELECT rowid FROM categories LIMIT 0,1", null) && numOfMaps == 1) {
			ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
			
			SharedPreferences myPrefs = this.getSharedPreferences("FM_Filters", MODE_PRIVATE);
			if (myPrefs.getInt("FMPrimaryCategory", 0) > 0) {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.funnel_small_active), 0);
			} else {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.funnel_small), 0);
			}
		}
	}


	public boolean onDown(MotionEvent e)
	{
		mZoomButtonsController.setVisible(true);
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	public void onLongPress(MotionEvent e)
	{
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		
		// Scroll distances are the previous position minus the current one, passed to the renderer
		// unchanged.
		mGLRenderer.scroll(distanceX, distanceY);
		mGLView.requestRender();
		
		return true;
	}

	public void onShowPress(MotionEvent e)
	{}

	/**
	 * Each tap cancels the pending timer and starts a new 300 ms one. When a timer fires, the
	 * count decides the action: 1 opens the exhibitor, 2 zooms, and more taps do nothing. Two taps
	 * 200 ms apart cancel the first timer, so the second fires with a count of 2 and zooms in.
	 */
	public boolean onSingleTapUp(MotionEvent e)
	{
		
		// wait 300ms to see if any multi tap events occur
		
		if (multiTapTimeout != null) {
			multiTapTimeout.cancel();
		}
		
		multiTapTimeout = new Timer();
		
		multiTapTimeout.schedule(new TimerTask()
		{
			public void run()
			{
				switch (tapCount)
				{
				
					case 1:
						handler.post(new Runnable()
						{
							public void run()
							{
								
								GLMapRenderer.Booth b = mGLRenderer.getBoothAt(lastTapX, lastTapY);
								
								if (b != null)
								{

									SQLiteDatabase eDB = FMDatabase.getDatabase(GLMap.this);
									// If the booth names one exhibitor, only that exhibitor
									// matches. If its `exhibitorId` is null, any linked exhibitor
									// matches, and the first row is opened.
									Cursor c = eDB.rawQuery(
										"SELECT exhibitors.rowid FROM exhibitors" +
										" INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid" +
										" INNER JOIN booths ON booths.rowid = boothExhibitors.boothId" +
										" WHERE (booths.exhibitorId = exhibitors.serverId OR booths.exhibitorId IS NULL) and boothExhibitors.boothId = ?",
										new String[] { Integer.toString(b.rowid) });

									if (c.moveToFirst()) {
										
										long rowid = c.getLong(0);
										
										Intent ex = new Intent(GLMap.this, ExhibitorDetail.class);
										ex.putExtra("id", rowid);
										startActivity(ex);
										
										c.deactivate();
									}
									
									c.close();

								}

							}
						});
						break;
					case 2:
						handler.post(new Runnable()
						{
							public void run()
							{
								mGLRenderer.zoomIn(lastTapX, lastTapY);
								// This already runs on the main thread; posting again only defers
								// enabling zoom-out until after the current work.
								mHandler.post(new Runnable()
								{
									public void run()
									{
										mZoomButtonsController.setZoomOutEnabled(true);
									}
								});
								mGLView.requestRender();
							}
						});
						break;
				}

				// The count resets after every timer, whatever the case, so the next tap starts a
				// new sequence.
				tapCount = 0;
			}
		}, 300);
		
		tapCount++;
		
		int[] glLoc = new int[2];
		mGLView.getLocationOnScreen(glLoc);
		
		// Subtracts the view's on-screen origin so the renderer gets coordinates relative to the
		// GL view.
		lastTapX = e.getX() - glLoc[0];
		lastTapY = e.getY() - glLoc[1];
		
		return true;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// Every touch the views do not consume goes to the gesture detector, which calls the
		// listener methods above.
		return mDetector.onTouchEvent(event);
	}

	
	
	public void onItemPressed(ActionBar actionBar, int item)
	{
		switch (item)
		{
			// Item 0 is the funnel button, which opens the category filter screen.
			case 0:
				Intent i = new Intent(this, FilterSelection.class);
				startActivity(i);
				break;
		}
	}
        
}
