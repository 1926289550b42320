/*
 * Turns each string resource id in the array into a navigation button. getView inflates a new
 * layout for the id, sets the caption from that id's text passed through
 * SyncEngine.localizeString, and then picks the icon by matching the same id. The array items
 * therefore act as both the caption source and the icon key.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

public class NavigationAdapter extends ArrayAdapter<Integer> {

	
	public NavigationAdapter(Context ctx,Integer[] values) {
		// The id given here goes to ArrayAdapter, but getView below builds every row itself
		// instead of relying on the base class's view creation.
		super(ctx, R.id.caption, values);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh view is inflated on every call and convertView is not reused. Because the root
		// passed is null, the layout params of the layout's root are not applied from the parent.
		View button = inflater.inflate(R.layout.navigation_button, null);
		TextView caption = (TextView) button.findViewById(R.id.caption);
		caption.setText(SyncEngine.localizeString(
				getContext(),getContext().getString(getItem(position))));
		ImageView img = (ImageView) button.findViewById(R.id.image);
		// Icons are keyed on the same id that supplied the caption. Exhibitors and friends share
		// one icon. An id with no matching case keeps whatever image the layout itself sets.
		switch(getItem(position)){
		case R.string.alerts:
			img.setImageResource(R.drawable.alerts);
			break;
		case R.string.schedule:
			img.setImageResource(R.drawable.schedule);
			break;
		case R.string.maps:
			img.setImageResource(R.drawable.maps);
			break;
		case R.string.library:
			img.setImageResource(R.drawable.books);
			break;
		case R.string.exhibitors:
			img.setImageResource(R.drawable.attendees);
			break;
		case R.string.friends:
			img.setImageResource(R.drawable.attendees);
			break;
		case R.string.localbusinesses:
			img.setImageResource(R.drawable.highrise);
			break;
		case R.string.events:	
			img.setImageResource(R.drawable.events);
			break;
		case R.string.videos:
			img.setImageResource(R.drawable.videos);
			break;
		case R.string.twitter:
			img.setImageResource(R.drawable.twitter);
			break;
		case R.string.news:
			img.setImageResource(R.drawable.rss);
			break;
		case R.string.speakers:
			img.setImageResource(R.drawable.speakers);
			break;
		case R.string.entertainment:
			img.setImageResource(R.drawable.entertainment);
			break;
		case R.string.photos:
			img.setImageResource(R.drawable.images);
			break;
		case R.string.downloads:
			img.setImageResource(R.drawable.downloads);
			break;
		case R.string.show_documents:
			img.setImageResource(R.drawable.show_docs);
			break;
		case R.string.show_dailies:
			img.setImageResource(R.drawable.show_dailies);
			break;
		case R.string.press_center:
			img.setImageResource(R.drawable.broadcast);
			break;
		}
		button.requestLayout();
		return button;
	}
	
}
