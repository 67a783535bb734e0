/*
 * Shows a content portal as an expandable list of categories built from JSON that the host
 * activity supplies, where each item can play a preview video or open its link. onCreate parses
 * that JSON through generateCategories into Category and CategoryContent objects and wraps them in
 * a CategoryAdapter. onCreateView shows that list, or an empty view when parsing failed or gave no
 * categories. Tapping a row's preview image runs GetRealPreviewUrlTask, which fetches the playable
 * URL over HTTP and then shows VideoDialogFragment. The static sAsyncTaskManager, created in
 * onCreate, loads icons for both the rows and the dialog.
 */
package za.co.cyrezo.android.data8ta.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Data8taAsyncTaskManager;
import za.co.cyrezo.android.data8ta.util.DummyCallbacks;
import za.co.cyrezo.android.data8ta.util.Utils;

public class ContentPortalFragment extends Fragment {
	/**
	 * Static so the static nested VideoDialogFragment can reach it; a new instance replaces it
	 * every time onCreate runs.
	 */
	static Data8taAsyncTaskManager sAsyncTaskManager;
	private CategoryAdapter mCategoryAdapter;
	/**
	 * Holds the host activity between onAttach and onDetach, and the shared do-nothing
	 * sDummyCallbacks after detaching.
	 */
	private Callbacks mCallbacks;

	private static DummyCallbacks sDummyCallbacks = new DummyCallbacks();
	public ContentPortalFragment() {
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// onCreate reads the portal JSON through this interface, so attaching to any other
		// activity fails at once.
		if(! (activity instanceof Callbacks))
			throw new IllegalStateException("Activity must implement Callbacks");
		mCallbacks = (Callbacks) activity; 
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds a fixed placeholder entry so the saved bundle is never empty; nothing in this class
		// reads it back.
		outState.putString("compatability_bug_workaround", "compatability_bug_workaround");
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<Category> categories = null;
		// A JSONException from a null string, bad JSON or a missing field leaves categories null,
		// the same result as an empty "result" array.
		try {
			categories = generateCategories(mCallbacks.getContentPortalJSON());
		} catch(JSONException e) {}
		// A null adapter is the signal onCreateView uses to show the empty view instead of the
		// list.
		if(categories == null) mCategoryAdapter = null;
		else mCategoryAdapter = new CategoryAdapter(getActivity(),categories);
		sAsyncTaskManager = new Data8taAsyncTaskManager(getActivity());

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.content_portal_page, container, false);
		ExpandableListView listView = (ExpandableListView) contentView.findViewById(R.id.content_portal_list);
		if (mCategoryAdapter!=null) listView.setAdapter(mCategoryAdapter);
		else {
			contentView.findViewById(R.id.content_portal_list).setVisibility(View.GONE);
			contentView.findViewById(R.id.content_empty).setVisibility(View.VISIBLE);
		}
		return contentView;
	}

	/**
	 * Expects
	 * {"result":[{"name":..,"items":[{cdpLink,description,icon,previewUrlMobile,price,title,rating}]}]};
	 * every field is required, so one missing field throws and discards the whole portal. A
	 * repeated category name gets a fresh list, dropping that name's earlier items while keeping
	 * its first position.
	 */
	private ArrayList<Category> generateCategories(String jsonString)
			throws JSONException {
		if (jsonString==null) throw new JSONException("Null json string");
		LinkedHashMap<String, ArrayList<CategoryContent>> groupMap = new LinkedHashMap<String,ArrayList<CategoryContent>>();
		JSONObject json = new JSONObject(jsonString);
		JSONArray categories = json.getJSONArray("result");
		// Returns null rather than an empty list, which onCreate turns into the empty view.
		if (categories.length()==0) return null;
		for (int i=0; i<categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			String thisGroupName = category.getString("name");
			groupMap.put(thisGroupName, new ArrayList<CategoryContent>());
			JSONArray items = category.getJSONArray("items");
			for (int j=0; j< items.length(); j++) {
				JSONObject item = items.getJSONObject(j);
				String cdpLink = item.getString("cdpLink");
				String description = item.getString("description");
				String iconUrl = item.getString("icon");
				String previewUrl = item.getString("previewUrlMobile");
				// Price is a whole number of cents, as toPrice divides it by 100.
				int price = item.getInt("price");
				String title = item.getString("title");
				int rating = item.getInt("rating");
				CategoryContent tempContent = new CategoryContent(cdpLink, description, iconUrl,
						previewUrl, price, title, rating);
				groupMap.get(thisGroupName).add(tempContent);
			}
		}
		ArrayList<Category> groupList = new ArrayList<Category>();
		// LinkedHashMap keeps the groups in the order the JSON first lists them.
		Iterator<Map.Entry<String, ArrayList<CategoryContent>>> it = groupMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,ArrayList<CategoryContent>> pairs = it.next();
			groupList.add(new Category(pairs.getKey(), pairs.getValue()));
		}
		return groupList;
	}
	/**
	 * Backs the expandable list with the parsed categories; group and child positions index
	 * directly into categories and each category's items.
	 */
	private class CategoryAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Category> categories ;

		public CategoryAdapter(Context context,ArrayList<Category> categories) {
			mInflater = LayoutInflater.from(context);
			this.categories = categories;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parentView) {
			Context con = getActivity();
			// Returns no view once the fragment has left its activity, since the icon loader needs
			// a context.
			if (con==null) return null;
			if (convertView==null)
			    			convertView = mInflater.inflate(R.layout.content_portal_item_details, parentView, false);
			((ImageView) convertView.findViewById(R.id.preview_image))
			    			    .setImageResource(android.R.color.transparent);
			final CategoryContent content = categories.get(groupPosition).items.get(childPosition);	
			((TextView) convertView.findViewById(R.id.content_title)).setText(content.title);
			((TextView) convertView.findViewById(R.id.content_description)).setText(content.description);
			((TextView) convertView.findViewById(R.id.content_price)).setText(toPrice(content.price));
			((RatingBar) convertView.findViewById(R.id.content_rating)).setRating(
					content.rating);
			// With no preview URL the overlay is hidden and the click listener removed, so a
			// recycled row cannot start the previous item's video.
			if (content.previewUrl==null || content.previewUrl.length()==0) {
				convertView.findViewById(R.id.preview_image_overlay).setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.preview_image).setOnClickListener(null);
			}
			else {
				convertView.findViewById(R.id.preview_image_overlay).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.preview_image).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The task reads the preview URL as its first argument and the icon URL as
						// its second.
						new GetRealPreviewUrlTask().execute(content.previewUrl,content.iconUrl);
					}});
			}
			convertView.findViewById(R.id.content_more).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Hands cdpLink to whatever app handles ACTION_VIEW for that URI.
					i.setData(Uri.parse(content.cdpLink));
					startActivity(i);
				}});
			sAsyncTaskManager.loadBitmapIntoImageView(con, content.iconUrl, 
			    			    	(ImageView) convertView.findViewById(R.id.preview_image) );

			return convertView;
		}


		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return categories.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are just positions, which hasStableIds reports as stable.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return (categories.get(groupPosition).items.size());
		}

		@Override
		public Object getGroup(int groupPosition) {
			return categories.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return categories.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parentView) {
			// A fresh separator is inflated each time, so the arrow starts from the layout's
			// default and only expanded groups change it.
			convertView = mInflater.inflate(R.layout.bundles_list_separator, parentView,false);
			((TextView) convertView.findViewById(R.id.bundle_group_name))
			.setText(categories.get(groupPosition).name);
			if (isExpanded)
				((ImageView) convertView.findViewById(R.id.group_arrow))
				.setImageResource(R.drawable.nav_android_up);
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public boolean isEmpty() {
			return ((categories == null) || categories.isEmpty());
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
		private String toPrice(int price) {
			// %02d pads the cents, so 1250 gives "R12.50" and 5 gives "R0.05".
			String cents = String.format("%02d", price%100);
			return "R"+price/100+"."+cents;
		}

	}
	/**
	 * Requests the preview URL and treats the response body as the real video URL, then opens it
	 * in VideoDialogFragment on the UI thread.
	 */
	private class GetRealPreviewUrlTask extends AsyncTask<String, Void, String> {
		String iconUrl;
		Exception except= null;
		public GetRealPreviewUrlTask(){}
		@Override
		protected String doInBackground(String... arg0) {
			// Kept so onPostExecute can pass the icon to the dialog as its fallback image.
			iconUrl = arg0[1];
			HttpClient httpClient = AuthenticationHelper.getHttpClient();
			HttpGet httpGet = new HttpGet(arg0[0]);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String actualUrl = null;
			try {
				// BasicResponseHandler throws an IOException subclass for non-2xx statuses, so
				// such a response is recorded in except and gives a null result.
				actualUrl = httpClient.execute(httpGet, responseHandler);
			} catch(IOException e) {
				except = e;
			}
			return actualUrl;
		}

		@Override
		protected void onPostExecute(String result) {
			// The screen may have been left while the request ran; the toast and dialog need it.
			if (getActivity() == null) return;
			// A network error or an empty result shows the same toast and no dialog.
			if (except!=null || result==null) {
				Toast.makeText(getActivity(), "Could not play video", Toast.LENGTH_LONG).show();
				return;
			}
			VideoDialogFragment viewer = VideoDialogFragment.newInstance(result,iconUrl);
			viewer.show(getFragmentManager(),"videoFrag");
		}
		
	}
	/**
	 * Static with all its inputs in the arguments Bundle, so the fragment manager can rebuild it
	 * from "url" and "iconUrl" alone.
	 */
	public static class VideoDialogFragment extends DialogFragment  {
		View mDialog;
		public static VideoDialogFragment newInstance(String url, String iconUrl) {
			VideoDialogFragment frag = new VideoDialogFragment();
			Bundle args = new Bundle();
			args.putString("url", url);
			args.putString("iconUrl",iconUrl);
			frag.setArguments(args);
			return frag;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Stays null when there is no activity, so no dialog is built.
			AlertDialog dialog = null;
			final Activity con =  getActivity();
			if(con != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(con);
				mDialog = con.getLayoutInflater()
						.inflate(R.layout.video_dialog, null);
				final VideoView videoView = (VideoView) mDialog.findViewById(R.id.preview_video);
				// Draws the video surface above the dialog's window so the picture is not hidden
				// behind it.
				videoView.setZOrderOnTop(true);
				try {
					// A bad URL only shows a toast; the dialog is still built and shown.
					Uri url = Uri.parse(getArguments().getString("url"));
					Log.w("sample carrier","Video Url: "+url);
					videoView.setVideoURI(url);
				} catch (Exception e) {
					Toast.makeText(con, "Could not play video", Toast.LENGTH_LONG).show();
				}
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						View touchControlView;
						mDialog.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
						// Video size may not be known yet; wait for it before sizing the view
						if (mp.getVideoHeight()==0) {
							mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
								@Override
								public void onVideoSizeChanged(MediaPlayer mp, int width,
										int height) {
									View touchControlView;
									// A real height sizes the video for its aspect ratio; a zero
									// height means no picture, so the icon is shown and tapping it
									// toggles playback instead.
									if (height>0) {
										videoView.setLayoutParams(Utils.handleAspectRatio(con,mp,videoView));
										touchControlView = mDialog.findViewById(R.id.preview_video);
										
									}
									else {
										mDialog.findViewById(R.id.preview_image).setVisibility(View.VISIBLE);
										sAsyncTaskManager.loadBitmapIntoImageView(
												con, getArguments().getString("iconUrl"),
												(ImageView) mDialog.findViewById(R.id.preview_image));
										touchControlView = mDialog.findViewById(R.id.preview_image);
									}
									touchControlView.setOnTouchListener(new View.OnTouchListener() {		
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											if(videoView.isPlaying()) videoView.pause();
											else videoView.start();
											// Returning false leaves the touch event unconsumed
											// after toggling playback.
											return false;
										}
									});
									videoView.start();
								}
								
							});
						}
						// When the height is known at prepare time the video simply wraps its
						// content; otherwise the icon is shown now, and the size listener above
						// may resize later and call start again.
						if (mp.getVideoHeight()>0) {
							mDialog.findViewById(R.id.preview_video).setLayoutParams(
									new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
							touchControlView = mDialog.findViewById(R.id.preview_video);
						}
						else {
							mDialog.findViewById(R.id.preview_image).setVisibility(View.VISIBLE);
							sAsyncTaskManager.loadBitmapIntoImageView(
									con, getArguments().getString("iconUrl"),
									(ImageView) mDialog.findViewById(R.id.preview_image));
							touchControlView = mDialog.findViewById(R.id.preview_image);
						}
						touchControlView.setOnTouchListener(new View.OnTouchListener() {		
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if(videoView.isPlaying()) videoView.pause();
								else videoView.start();
								return false;
							}
						});
						videoView.start();
					}			
				});
				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {		
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning false leaves error handling to VideoView's default behaviour.
						return false;
					}
				});
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						// The dialog closes itself when the preview finishes playing.
						dismiss();
						
					}						
				});
				
				builder.setView(mDialog)
				.setMessage("Preview")
				.setCancelable(true);
				dialog = builder.create();
			}
			return dialog;
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			((VideoView) mDialog.findViewById(R.id.preview_video)).stopPlayback();
		}

	}
	/**
	 * One list group: the category name shown in the separator and its items in JSON order.
	 */
	private class Category {
		String name;
		ArrayList<CategoryContent> items;
		public Category(String name, ArrayList<CategoryContent> items) {
			this.name = name;
			this.items = items;
		}
	}
	/**
	 * One portal item as parsed from JSON; price is in cents and rating is passed straight to the
	 * RatingBar.
	 */
	private class CategoryContent {
		String cdpLink;
		String description;
		String iconUrl;
		String previewUrl;
		int price;
		String title;
		int rating;
		public CategoryContent(String cdpLink, String description, 
				String iconUrl, String previewUrl, int price, String title, int rating) {
			this.cdpLink=cdpLink;
			this.description=description;
			this.iconUrl = iconUrl;
			this.previewUrl=previewUrl;
			this.price = price;
			this.title=title;
			this.rating=rating;
		}
	}
}
