package za.co.cyrezo.android.data8ta.vo;

import android.graphics.drawable.BitmapDrawable;

//vo = value object
public class Promotion {
    /** image of the promotion */
    public BitmapDrawable image;
    
    /** URL of the promotion */
    public String url;

    /**
     * Stores both references as given, with no null checks.
     */
    public Promotion(BitmapDrawable image, String url) {
        this.image = image;
        this.url = url;
    }
}
