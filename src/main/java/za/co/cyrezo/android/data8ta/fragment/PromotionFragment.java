/*
 * Shows promotions as pages of a ViewPager, one tappable image per entry of a JSON array read from
 * an app-private file. Tapping an image opens that promotion's link through ACTION_VIEW.
 * PromotionsAdapter reads and parses the file once, in its constructor. Each page's image is
 * loaded from a private file named with Data8ta.getFilenameFromUrl applied to the entry's image
 * URL. Left and right arrow buttons step through the pages, and their visibility follows the
 * current position.
 */
package za.co.cyrezo.android.data8ta.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.activity.Data8ta;

public class PromotionFragment extends Fragment {

    static PromotionFragment newInstance() {
        return new PromotionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.promotions, container, false);

        PromotionsAdapter promoAdapt = new PromotionsAdapter();
        final ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(promoAdapt);

        // The pager starts at page 0, so the left arrow starts hidden. The right arrow shows only
        // when there is more than one page; with zero or one page both arrows stay hidden.
        v.findViewById(R.id.swipe_button_left).setVisibility(View.INVISIBLE);
        if (pager.getAdapter().getCount() > 1) {
            v.findViewById(R.id.swipe_button_right).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.swipe_button_right).setVisibility(View.INVISIBLE);
        }

        v.findViewById(R.id.swipe_button_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int curItem = pager.getCurrentItem();
                // The bounds checks make taps at either end do nothing, even if an arrow is still
                // visible.
                if (curItem > 0) {
                    pager.setCurrentItem(curItem-1, true);
                }
            }
        });
        v.findViewById(R.id.swipe_button_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int curItem = pager.getCurrentItem();
                if (curItem < pager.getAdapter().getCount() - 1) {
                    pager.setCurrentItem(curItem+1, true);
                }
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {}
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Arrow visibility is recomputed whenever the scroll state changes, which happens
                // for both swipes and arrow taps. For example, with 3 pages at item 2 the left
                // arrow shows and the right one hides.
                if (pager.getCurrentItem() == 0) {
                    v.findViewById(R.id.swipe_button_left).setVisibility(View.INVISIBLE);
                } else {
                    v.findViewById(R.id.swipe_button_left).setVisibility(View.VISIBLE);
                }
                if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
                    v.findViewById(R.id.swipe_button_right).setVisibility(View.INVISIBLE);
                } else {
                    v.findViewById(R.id.swipe_button_right).setVisibility(View.VISIBLE);
                }
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("compatability_bug_workaround", "compatability_bug_workaround");
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    private class PromotionsAdapter extends PagerAdapter {
        /**
         * Null when the file could not be read or parsed; getCount then reports no pages.
         */
        private JSONArray jsonPromos;

        public PromotionsAdapter() {
            InputStreamReader inputStreamReader = null;
            Context con = getActivity();

            BufferedReader in = null;
            String promoInfo;
            try {
                // Reads from the app's private files directory, using a file name taken from
                // string resources. The constructor uses getActivity() and getString, so the
                // adapter must be created while the fragment is attached.
                inputStreamReader = new InputStreamReader(con.openFileInput(getString(R.string.promo_info_file_name)));
                in = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String result = null;
                // readLine drops line breaks and the lines are joined with nothing between them.
                // That is harmless for JSON laid out with breaks only between tokens.
                while ((result = in.readLine()) != null) {
                    sb.append(result);
                }
                in.close();
                promoInfo = sb.toString();
            } catch (IOException e) {
                // A missing or unreadable file leaves jsonPromos null, so the pager shows no
                // pages.
                return;
            }

            try {
                // Malformed JSON is ignored in the same way and also leaves zero pages.
                jsonPromos = new JSONArray(promoInfo);
            } catch (JSONException e) {}
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageButton imageButton = null;
            Context con = getActivity();

            if (con == null) {
                return imageButton;
            }

            String imageName;
            String url;
            try {
                JSONObject promo = jsonPromos.getJSONObject(position);
                // The JSON keys for the image and the link come from string resources. The image
                // is looked up by the file name part of its URL, so it must already be saved under
                // that name.
                imageName = Data8ta.getFilenameFromUrl(promo.getString(getString(R.string.json_image)));
                url = promo.getString(getString(R.string.json_link));
            } catch (JSONException e) {
                return imageButton;
            }
            Resources res = getResources();

            imageButton = new ImageButton(con);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only vertical margins, of content_padding each, are added; the button fills the
            // page's width.
            final int margin = (int)res.getDimension(R.dimen.content_padding);
            lParams.setMargins(0, margin, 0, margin);
            imageButton.setLayoutParams(lParams);
            imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageButton.setAdjustViewBounds(true);
            // The button is added before its image is read, so a failed read has to remove it
            // again.
            container.addView(imageButton);

            BitmapDrawable image;
            try {
                InputStream imageStream = con.openFileInput(imageName);
                // The stream is decoded into a bitmap here.
                image = new BitmapDrawable(res, imageStream);
                imageStream.close();
            } catch (IOException e) {
                // Image file is missing or unreadable - skip it, and its button with it
                container.removeView(imageButton);
                return null;
            }
            imageButton.setImageDrawable(image);
            imageButton.setBackgroundColor(res.getColor(android.R.color.transparent));

            // A final copy, so the click listener can capture the link.
            final String finalUrl = url;
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(finalUrl));
                    startActivity(i);
                }
            });

            return imageButton;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is the button view itself, so the identity comparison matches
            // a view to its page.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            // No promotions when the promo file could not be read or parsed
            return jsonPromos == null ? 0 : jsonPromos.length();
        }
    }
}
