/*
 * Provides a search bar that a circular reveal opens over an activity's content and a second
 * circular animation closes. revealFromMenuItem starts the reveal, and when it ends toggleSearch
 * opens the field, shows the arrow icon and raises the keyboard. The menu button clears the text,
 * turns the icon back to a burger, runs hideCircularly and tells the listener the bar closed. The
 * searchOpen flag is flipped by openSearch, closeSearch and hideCircularly, and toggleSearch picks
 * its branch from it; text edits and the keyboard's search action go to an optional
 * OnSearchListener.
 */
package com.zeus.messengervk.ui.widget;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.MaterialMenuView;
import com.zeus.messengervk.R;
import com.zeus.messengervk.ui.animation.ReverseInterpolator;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

/**
 * A search bar widget that is revealed and hidden with a circular animation
 * 
 */
public class Searchbar extends LinearLayout {
	/**
	 * A listener to listen for special search events
	 */
	public interface OnSearchListener {
		/**
		 * Called when the user types in some text
		 * 
		 * @param text
		 */
		void onTextChanged(String text);

		/**
		 * Called when the user clicks the search key
		 * 
		 * @param query
		 */
		void onSearchKey(String query);
		
		/**
		 * Called when the user closes the search bar
		 */
		void onSearchBarClosed();
	}

	/**
	 * Kept only to fetch the input method service in openSearch and hideKeybord.
	 */
	private Context context;
	private MaterialMenuView materialMenu;
	private EditText search;
	private OnSearchListener searchListener;
	private ImageButton clear;
	/**
	 * Starts false, so the first toggleSearch opens the bar.
	 */
	private boolean searchOpen;
	/**
	 * Set only by showSearchBar; hideCircularly reads it for the window manager and content frame,
	 * so a reveal must have run before an open bar is hidden.
	 */
	private Activity activity;

	public Searchbar(Context context) {
		this(context, null);
	}

	public Searchbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Searchbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Inflating into this bar makes the layout's views its children, so the findViewById
		// lookups below search them.
		inflate(context, R.layout.searchbar, this);

		materialMenu = (MaterialMenuView) findViewById(R.id.material_menu_button);
		search = (EditText) findViewById(R.id.search);
		clear = (ImageButton) findViewById(R.id.clear);
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Searchbar.this.clear();
			}
		});
		this.context = context;

		materialMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing first fires the text watcher with an empty query, so the listener gets
				// onTextChanged("") and the clear button hides before onSearchBarClosed is called.
				search.getText().clear();
				materialMenu.animateState(MaterialMenuDrawable.IconState.BURGER);
				Searchbar.this.hideCircularly();
				if (searchListener != null)
					searchListener.onSearchBarClosed();
			}
		});

		// setup the text watcher
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Reads the whole field rather than the changed span, so the listener always
				// receives the full query.
				String query = Searchbar.this.search.getText().toString();
				notifyListenerOnTextChange(query);
				
				// The clear button stays visible only while there is text to clear.
				if (query.isEmpty()) clear.setVisibility(View.GONE);
				else clear.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		// setup the layout animations
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			LinearLayout searchRoot = (LinearLayout) findViewById(R.id.search_root);

			// A 100 ms transition animates children of the search root, such as the clear button,
			// when their visibility changes; LayoutTransition exists from API 11.
			LayoutTransition lt = new LayoutTransition();
			lt.setDuration(100);

			searchRoot.setLayoutTransition(lt);
		}

		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				// Only the search action is consumed; returning false for any other action leaves
				// its default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String query = search.getText().toString();
					notifyListenerSearchKey(query);
					ret = true;
				}
				return ret;
			}
		});
	}

	/**
	 * Get the current search in the search query
	 */
	public String getSearchQuery() {
		return search.getText().toString();
	}
	
	public void revealFromMenuItem(int id, Activity activity) {
		// The bar becomes visible even when no reveal follows.
		this.setVisibility(View.VISIBLE);
		View menuButton = activity.findViewById(id);
		if (menuButton != null) {
			ViewGroup baseContent = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);
			View finded = baseContent.findViewWithTag("searchbar");
			// The reveal runs only when the activity has the given view and its content frame
			// holds no view tagged "searchbar".
			if (finded == null) 
				showSearchBar(activity, this);
		}
	}

	/**
	 * Get notified when a search term changes
	 * 
	 * @param searchListener
	 */
	public void setOnSearchListener(OnSearchListener searchListener) {
		this.searchListener = searchListener;
	}

	private void notifyListenerOnTextChange(String query) {
		if (searchListener != null) {
			searchListener.onTextChanged(query);
		}
	}

	private void notifyListenerSearchKey(String query) {
		if (searchListener != null) {
			searchListener.onSearchKey(query);
		}
	}

	/**
	 * Clears the search text field
	 */
	public void clear() {
		search.getText().clear();
	}

	public void toggleSearch() {
		if (searchOpen) {
			closeSearch();
		} else {
			openSearch();
		}
	}
	
	private void showSearchBar(Activity activity, Searchbar bar) {
		// Stored for hideCircularly, which needs the same activity's window.
		this.activity = activity;
		ViewGroup baseContent = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);
		LinearLayout search_root = (LinearLayout) bar.findViewById(R.id.search_root);
		
		float Y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, getResources().getDisplayMetrics());
		// The circle is centred at x = content left + right, the right edge when left is 0, and y
		// = content top, growing from 0 to the larger of the content width and 96 dp; for 1080 px
		// wide content at 3x density that is max(1080, 288) = 1080.
		SupportAnimator circularReveal = ViewAnimationUtils.createCircularReveal(search_root, baseContent.getLeft() + baseContent.getRight(), 
				baseContent.getTop(), 0, (int)Math.max(baseContent.getWidth(), Y));
		
		circularReveal.setInterpolator(new AccelerateDecelerateInterpolator());
		circularReveal.setDuration(500);
		circularReveal.addListener(new SupportAnimator.AnimatorListener() {
			@Override public void onAnimationStart() {}
			@Override public void onAnimationRepeat() {}
			// The reveal ends while searchOpen is false, so the toggle opens the field and the
			// keyboard only after the animation.
			@Override public void onAnimationEnd() { toggleSearch();}
			@Override public void onAnimationCancel() {}
		});
		circularReveal.start();
	}
	
	public boolean isOpen() {
		return searchOpen;
	}
	
	public void hideCircularly() {
		// The keyboard is hidden whether or not the bar is open.
		hideKeybord();
		if (searchOpen) {
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			ViewGroup baseContent = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);
			LinearLayout search_root = (LinearLayout) findViewById(R.id.search_root);
			
			display.getSize(size);
			float Y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, getResources().getDisplayMetrics());
			// Same centre as the reveal, but the radius bound is 1.5 times the content width, and
			// ReverseInterpolator drives the animation for the hide.
			SupportAnimator anim = ViewAnimationUtils.createCircularReveal(search_root, 
					baseContent.getLeft() + baseContent.getRight(), baseContent.getTop(), 0, (int)Math.max(baseContent.getWidth() * 1.5d, Y));
			
			anim.setDuration(500);
			anim.setInterpolator(new ReverseInterpolator());
			anim.start();
			anim.addListener(new SupportAnimator.AnimatorListener() {
				@Override public void onAnimationStart() {	}
				@Override public void onAnimationRepeat() {	}
				// The bar leaves the layout only when the animation ends.
				@Override public void onAnimationEnd() { Searchbar.this.setVisibility(View.GONE); }
				@Override public void onAnimationCancel() {	}
			});
			// The flag flips at once, so isOpen reports false while the hide is still animating.
			searchOpen = !searchOpen;
		}
	}

	private void openSearch() {
		searchOpen = !searchOpen;
		this.setVisibility(VISIBLE);
		materialMenu.animateState(MaterialMenuDrawable.IconState.ARROW);
		search.setVisibility(View.VISIBLE);
		// Focus goes to the field before showSoftInput so the keyboard targets it.
		search.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(search, 0);
	}

	private void closeSearch() {
		searchOpen = !searchOpen;
		materialMenu.animateState(MaterialMenuDrawable.IconState.BURGER);
		// Hiding the field also takes it out of the layout, which the layout transition animates.
		search.setVisibility(View.GONE);
		hideKeybord();
	}

	private void hideKeybord() {
		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the application window token of this view, so the keyboard is hidden for its whole
		// window.
		inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(),
				0);
	}
}
