/*
 * Builds one ListViewData row of two pictures and renders it through ListViewAdapter2 and the
 * GridView inside the row, with a JPEG for the first name written into the thumbnail cache
 * beforehand. It checks the row title, the cell count and the second cell's text. Next it waits
 * for the first cell to show the cached picture. Finally it checks the broadcasts a tap and a long
 * press send, in that order.
 */
package com.component.gridviewlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.service.MessageService;
import com.talrinex.smarp.R;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import media.Samples;
import testing.DeviceLink;
import testing.Sdcard;

@RunWith(RobolectricTestRunner.class)
public class ListViewAdapter2Test {

    /** A row of pictures: its title, a cell each, the cached picture drawn; a tap and a long press name their picture. */
    @Test
    public void showsARowOfPicturesAndNamesTheTappedOne() throws Exception {
        Sdcard.reset();
        // Only the first picture gets a cached thumbnail; the second name has no file.
        File cached = new File(MessageService.PIC_THUMBNAILPICTURE_TEMP, "IMG_0001.jpg");
        cached.getParentFile().mkdirs();
        Samples.writeJpeg(cached, 640, 360, Color.ORANGE);
        Application context = RuntimeEnvironment.getApplication();

        ListViewData row = new ListViewData();
        // The title is shown as given in the row's date text.
        row.setTitle("1-2 / 2");
        row.setGridViewCount(2);
        row.setGridViewName(new String[] {"IMG_0001.jpg", "IMG_0002.jpg"});
        row.setGridViewTime(new String[] {"IMG_0001.jpg", "IMG_0002.jpg"});
        ListViewAdapter2 adapter = new ListViewAdapter2(context, Arrays.asList(row), 1080, 1920);

        View view = adapter.getView(0, null, new ListView(context));
        assertEquals("1-2 / 2", ((TextView) view.findViewById(R.id.textDate)).getText().toString());
        GridView cells = (GridView) view.findViewById(R.id.gridViewList);
        assertEquals(2, cells.getAdapter().getCount());
        View first = cells.getAdapter().getView(0, null, cells);
        View second = cells.getAdapter().getView(1, null, cells);
        // The second cell's time text comes from the second gridViewTime entry.
        assertEquals("IMG_0002.jpg", ((TextView) second.findViewById(R.id.textTime)).getText().toString());
        // the cached picture: orange, as far as JPEG keeps it
        ImageView picture = (ImageView) first.findViewById(R.id.imgFile);
        // The picture may load after getView returns, so this polls; the packed ARGB values must
        // differ by less than 4 from 0xFFFFC800, which leaves room only for a tiny drift in the
        // lowest channel.
        DeviceLink.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && Math.abs(((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(80, 45) - 0xFFFFC800) < 4);

        // A tap on the second cell sends BROADCAST_DOWNLOAD with that cell's name and position 1.
        cells.performItemClick(second, 1, 1);
        // The long press is delivered through the listener directly, as performItemClick only
        // covers taps.
        cells.getOnItemLongClickListener().onItemLongClick(cells, first, 0, 0);
        // Broadcasts are listed in send order, so index 0 is the tap and index 1 the long press.
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals("BROADCAST_DOWNLOAD", sent.get(0).getAction());
        assertEquals("IMG_0002.jpg", sent.get(0).getStringExtra("filename"));
        assertEquals(1, sent.get(0).getIntExtra("position", -1));
        assertEquals("BROADCAST_DOWNLOAD_SHOW_PICTURE", sent.get(1).getAction());
        assertEquals("IMG_0001.jpg", sent.get(1).getStringExtra("filename"));
    }
}
