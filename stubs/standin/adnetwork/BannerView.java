/*
 * A yellow placeholder at least 50dp tall; unit is only stored.
 */
package standin.adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for an ad network's banner: a plain placeholder with the word "Ad", fetched from
 * nowhere.
 */
public class BannerView extends TextView {

    public final String unit;

    public BannerView(Context context, String unit) {
        super(context);
        this.unit = unit;
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(0xff, 0xe0, 0x82));
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
