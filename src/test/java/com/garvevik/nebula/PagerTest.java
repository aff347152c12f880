/*
 * Tests the photo pager reached from the grid. It opens at the tapped position with that photo's
 * texts, shows the grid's cached thumbnail under Glide's full photo, and moves to the next page.
 * It offers share and wallpaper in the options menu with no captions item, and the same two on a
 * long-press of the photo.
 */
package com.garvevik.nebula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class PagerTest {

    static View page(Gallery37153_Content pager) {
        // fragmentCache entries are unwrapped with get() before the fragment's view is taken, for
        // whichever item is current.
        return pager.pagerAdapter.fragmentCache.get(pager.pager.getCurrentItem()).get().getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void pagerOpensAtTheTappedPhotoAndSwipesToTheNext() throws Exception {
        // Tapping cell 2 opens item 2, whose page shows photo_3.jpg, as the cache lookup below
        // checks.
        Gallery37153_Content pager = Launch.openPhoto(2);
        assertEquals(2, pager.pager.getCurrentItem());
        View page = page(pager);
        assertEquals("Yellow", text(page, R.id.photo_title));
        assertEquals("A yellow nebula", text(page, R.id.photo_caption));
        // captionsVisible starts as captionsEnabled, false.
        assertEquals(View.GONE, page.findViewById(R.id.caption_panel).getVisibility());
        // The grid's cached thumbnail shows at once, then Glide's full photo fades in over it
        // (Glide, which outlives a test here, shows a photo that an earlier test left in memory
        // at once).
        Drawable photo = ((ImageView) page.findViewById(R.id.photo)).getDrawable();
        // A TransitionDrawable means the crossfade is under way: layer 0 must be the very object
        // in ImageCache, and layer 1 is Glide's drawable.
        if (photo instanceof TransitionDrawable) {
            assertSame(ImageCache.getInstance(pager).getDrawable("Gallery37153/gallery_0/photo_3.jpg", null),
                    ((TransitionDrawable) photo).getDrawable(0));
            photo = ((TransitionDrawable) photo).getDrawable(1);
        }
        assertTrue(photo instanceof GlideBitmapDrawable);

        // Moves to item 3 the way a swipe would, then settles so the new page's view is created.
        pager.pager.setCurrentItem(3);
        Launch.settle();
        assertEquals("Green", text(page(pager), R.id.photo_title));
    }

    @Test
    public void optionsMenuOffersShareAndWallpaperWithoutCaptions() throws Exception {
        Gallery37153_Content pager = Launch.openPhoto(0);
        // RoboMenu collects the items without a real action bar, so the menu can be inspected
        // directly.
        Menu menu = new RoboMenu(pager);
        pager.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.set_as_wallpaper));
        // No captions item, since captions are not enabled for this gallery.
        assertNull(menu.findItem(R.id.captions));
    }

    @Test
    public void longPressOnThePhotoOpensWallpaperAndShare() throws Exception {
        Gallery37153_Content pager = Launch.openPhoto(0);
        // The order of the list is checked too: wallpaper first, share second.
        ListAdapter menu = Launch.longPress(page(pager).findViewById(R.id.photo)).getListView().getAdapter();
        assertEquals(pager.getString(R.string.photo_context_menu_wallpaper), ((MenuItem) menu.getItem(0)).getTitle().toString());
        assertEquals(pager.getString(R.string.photo_context_menu_share), ((MenuItem) menu.getItem(1)).getTitle().toString());
    }
}
