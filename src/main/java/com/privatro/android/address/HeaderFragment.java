/*
 * Shows the text from the "headerText" argument and grows the header's container to fit it as
 * layout passes measure the text. On destroy it makes visible the header of the topmost remaining
 * fragment that has one.
 */
package com.privatro.android.address;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privatro.android.R;

import java.util.List;

public class HeaderFragment extends Fragment {

	@SuppressWarnings("unused")
	private static final String TAG = HeaderFragment.class.getSimpleName();
	
	/**
	 * Tallest text height seen so far for the current view; the container only grows.
	 */
	private int maxHeight = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Bundle args = this.getArguments();
        // Arguments must be set, or this throws NullPointerException.
        String headerText = args.getString("headerText");

        FrameLayout header = (FrameLayout)inflater.inflate(R.layout.fragment_header, null);
        
        final TextView content = (TextView)header.findViewById(R.id.header_text);
        content.setText(headerText);
        // A new view's container starts at its layout height again.
        maxHeight = 0;
        
        // Grow the header container to fit the text plus a margin
        ViewTreeObserver observer = content.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if(content != null) {
                    int height = content.getHeight();

                    // Growing only on a taller height stops the loop: setLayoutParams triggers
                    // another layout pass, which reports the same height and does nothing.
                    if(height > maxHeight) {
                        float density = getResources().getDisplayMetrics().density;

                        maxHeight = height;

                        FrameLayout parent = (FrameLayout)content.getParent();
                        ViewGroup.LayoutParams params = parent.getLayoutParams();
                        // Adds a 40 dp margin; a 100 px text at density 2.0 makes the container
                        // 180 px tall.
                        params.height = (int)(height + (40 * density));

                        parent.setLayoutParams(params);
                    }
                }
            }
        });
        
        return header;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		FragmentManager fm = this.getFragmentManager();

		View view;

		List<Fragment> fragments = fm.getFragments();

		// Show the header of the topmost remaining fragment that has one
		for(int i = fragments.size() - 1; i >= 0; i--) {
			// The list can contain null slots, which are skipped; the header_text's parent is the
			// container made visible.
			Fragment fragment = fragments.get(i);
			
			if(fragment != null) {
				view = (fragment.getView() != null ? fragment.getView().findViewById(R.id.header_text) : null);
				
				if(view != null) {
					view = (View)view.getParent();
					view.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}

}
