package za.co.cyrezo.android.data8ta.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.domain.CustomTextView;
import za.co.cyrezo.android.data8ta.domain.MenuItemWrapper;
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;
import za.co.cyrezo.android.data8ta.util.DummyCallbacks;

/**
 * Menu list. Items come from the host's Callbacks adapter, and clicks are passed back to the host.
 * The host activity must implement Callbacks.
 */
public class SelectorFragment extends Fragment {
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    // The fragment's current callback object, which is notified of list item clicks.
    private Callbacks mCallbacks;
    private static DummyCallbacks sDummyCallbacks = new DummyCallbacks();
    private ArrayAdapter<MenuItemWrapper> mMenuAdapter;
    /**
     * Adapter position of the highlighted row. INVALID_POSITION means no row is highlighted.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Becomes true once a highlight was attempted on a row that is on screen. Until then, two-pane
     * scrolling keeps retrying.
     */
    private boolean mListViewVisible = false;

    public SelectorFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement Callbacks");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { 
		// onAttach runs before onCreate, so mCallbacks already points at the activity here.
		super.onCreate(savedInstanceState);

		// Get Menu list from activity
		mMenuAdapter = mCallbacks.getMenuAdapter();	
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.selector, container, false);

        // Set the list view to display a menu adapter
        ListView listView = (ListView) rootView.findViewById(R.id.selector_list);  
        listView.setAdapter(mMenuAdapter);

        // Notify the activity when a menu item is clicked.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		mCallbacks.onMenuItemSelected(mMenuAdapter.getItem(position));
        	}
        });
    
        // Set the list view so that it is notified of any scroll events in order to make sure 
        // that when the list view needs to be displayed due to sufficient scrolling on handsets, 
        // that necessary rendering is done within the list view to make sure selection is adequately 
        // displayed with better quality.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // In two-pane layouts, each scroll event retries highlighting item 0 until that
                // row exists as a child.
                if ((getResources().getBoolean(R.bool.twoPane)) && (!mListViewVisible)) {
                	Log.d("telkom mobile","SelectorFragment - OnScroll - updated");
                	updateSelectedMenuItem(0);
                }
            }
        });
    
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restored here. onSaveInstanceState omits the key when nothing is highlighted.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
        	mActivatedPosition = savedInstanceState.getInt(STATE_ACTIVATED_POSITION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // The view must already exist, so call this only after onCreateView.
        ListView listView = (ListView) getView().findViewById(R.id.selector_list);
        listView.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    public void updateSelectedMenuItem(int newPosition) {

        // Update selected menu item.
        View v = getView();
        if (v == null) {
        	Log.d("telkom mobile", "ListView is null");
        } else {
        	ListView listView = (ListView) getView().findViewById(R.id.selector_list);
        	if (newPosition != ListView.INVALID_POSITION) {
        		listView.setItemChecked(newPosition, true);

            	// Children exist only for visible rows, so an adapter position maps to child index
            	// position minus first. With first visible 5 and one header, first is 4, and
            	// position 7 is child 3.
            	int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
		        int wantedChild = newPosition - first;
            	if ((wantedChild < 0) || (wantedChild >= listView.getChildCount())) {
            		Log.d("telkom mobile", "Unable to get view for desired position, because it's not being displayed on screen.");        	
            	} else {
            		mListViewVisible = true;

            		CustomTextView newView = (CustomTextView) listView.getChildAt(wantedChild);
            		if (newView != null) {
            			// Padding is saved first because setBackgroundResource can replace it with
            			// the drawable's padding.
            			int paddingLeft = newView.getPaddingLeft();
            			int paddingTop = newView.getPaddingTop();
            			int paddingRight = newView.getPaddingRight();
            			int paddingBottom = newView.getPaddingBottom();
		                // The old row, when on screen, is set back to the normal style; then the new
		                // row is highlighted.
		                wantedChild = mActivatedPosition - first;
		                if ((wantedChild < 0) || (wantedChild >= listView.getChildCount())) {
		            		Log.d("telkom mobile", "Unable to get view for desired position, because it's not being displayed on screen."); 
		                } else {
		                    CustomTextView oldView = (CustomTextView) listView.getChildAt(wantedChild);
	                        if (oldView != null) {
	                            oldView.setBackgroundResource((R.drawable.content_grad_bg));
	                            oldView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	                            oldView.setTextColor(getResources().getColor(R.color.black));
	                        }
		                }
		                newView.setBackgroundResource((R.drawable.content_grad_bg_hover));
		                newView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		                newView.setTextColor(getResources().getColor(R.color.white));
            		}  	
            	}
             }
        	// Recorded even when nothing was restyled, so the next call restyles from this
        	// position.
        	mActivatedPosition = newPosition;
        }
    }
}
