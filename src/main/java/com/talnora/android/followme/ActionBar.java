package com.talnora.android.followme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.ArrayList;

/**
 * The bar at the top of every screen: an optional left button, the title and the right buttons.
 * Right buttons are numbered from 0 in this order: rightButton (or rightButtonText), rightButton2,
 * then those added by addRightButton. The left button reports -1.
 */
public class ActionBar extends LinearLayout {

	public interface ActionBarOnItemPressedListener {
		void onItemPressed(ActionBar bar, int index);
	}

	private final TextView title;
	private final LinearLayout right;
	private final ArrayList<View> rightButtons = new ArrayList<View>();
	private View leftButton;
	private ActionBarOnItemPressedListener listener;
	private final OnClickListener clicks = new OnClickListener() {
		public void onClick(View v) {
			if (listener != null) {
				listener.onItemPressed(ActionBar.this, v == leftButton ? -1 : rightButtons.indexOf(v));
			}
		}
	};

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.DKGRAY);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);

		leftButton = button(a.getDrawable(R.styleable.ActionBar_leftButton), a.getText(R.styleable.ActionBar_leftButtonText));
		if (leftButton != null) {
			addView(leftButton);
		}
		title = new TextView(context);
		title.setText(a.getText(R.styleable.ActionBar_text));
		title.setTextColor(a.getColor(R.styleable.ActionBar_textColor, Color.WHITE));
		title.setTextSize(18);
		title.setSingleLine();
		title.setPadding(8, 0, 8, 0);
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		right = new LinearLayout(context);
		addView(right);

		addButton(button(a.getDrawable(R.styleable.ActionBar_rightButton), a.getText(R.styleable.ActionBar_rightButtonText)));
		addButton(button(a.getDrawable(R.styleable.ActionBar_rightButton2), null));
		a.recycle();
	}

	/** An image button, or a text button when there is no image; null when neither is given. */
	private View button(Drawable image, CharSequence text) {
		View b;
		if (image != null) {
			b = new ImageButton(getContext());
			((ImageButton) b).setImageDrawable(image);
		} else if (text != null) {
			b = new Button(getContext());
			((Button) b).setText(text);
		} else {
			return null;
		}
		b.setOnClickListener(clicks);
		return b;
	}

	/** Each new right button goes to the left of the earlier ones. */
	private void addButton(View b) {
		if (b != null) {
			rightButtons.add(b);
			right.addView(b, 0);
		}
	}

	public void setText(String text) {
		title.setText(text);
	}

	public void addRightButton(Drawable image) {
		addButton(button(image, null));
	}

	public void setRightButton(Drawable image, int index) {
		((ImageView) rightButtons.get(index)).setImageDrawable(image);
	}

	/** Removes the left and all right buttons. */
	public void clearButtons() {
		if (leftButton != null) {
			removeView(leftButton);
			leftButton = null;
		}
		right.removeAllViews();
		rightButtons.clear();
	}

	public void setOnItemPressedListener(ActionBarOnItemPressedListener l) {
		listener = l;
	}
}
