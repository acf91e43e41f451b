/*
 * Binds photo rows the same way the video adapter binds its rows: a title, a count and an embedded
 * grid. Here each cell's time string is itself the thumbnail file name, looked up in the picture
 * thumbnail folder with no extension rewrite. Each bind builds a new SimpleAdapter and new click
 * listeners for the row's grid. The cell override hands a thumbnail to Picasso only when the file
 * ends with the JPEG end marker; otherwise the photo placeholder stays. Taps and long presses
 * broadcast the cell name and a flattened index.
 */
package com.component.gridviewlist;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talrinex.smarp.R;
import com.service.MessageService;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListViewAdapter2 extends BaseAdapter 
{
	final String LOG_TITLE = "GridViewList => ListViewAdapter";
	
	Context mContext = null;
	LayoutInflater mInflater = null;
	/**
	 * Rows are held by reference; this adapter only reads them through getters.
	 */
	List<ListViewData> mListVieData = null;
	/**
	 * Width in pixels that sizes each thumbnail. gl_height is stored but not read in this adapter.
	 */
	int gl_width = 0;
	int gl_height = 0;
	
	public ListViewAdapter2(Context context, List<ListViewData> data, int width, int height)
	{
	    mContext = context;
	    mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mListVieData = data;   
	    gl_width = width;
	    gl_height = height;
	}
	
	@Override
	public int getCount() 
	{
	    return mListVieData.size();
	}
	
	@Override
	public long getItemId(int position) 
	{
	    // All rows share id 0.
	    return 0;
	}

	@Override
	public Object getItem(int position) 
	{
	    return mListVieData.get(position);
	}
	
	
	@Override
	public View getView(final int listposition, View convertView, ViewGroup parent) 
	{
	    View v = convertView;
	    ListAdapterItem adapterItem = null;
	
	    // A tagged recycled view reuses its holder; an untagged or null view is inflated fresh and
	    // tagged, so lookups happen once per view.
	    if (v != null && v.getTag() != null) 
	    {
	        adapterItem = (ListAdapterItem) v.getTag();
	    } 
	    else 
	    {
	        v = mInflater.inflate(R.layout.list_view_adapter, null);
	        adapterItem = new ListAdapterItem(v);
	        v.setTag(adapterItem);
	    } 
	
	    final ListViewData listInfo = (ListViewData) getItem(listposition);
	
	    String dateTitle = listInfo.getTitle();
	    int dataNum = listInfo.getGridViewCount();
	    
	    adapterItem.mTextDate.setText(dateTitle);
	    // The empty-string concatenation keeps setText from treating the count as a resource id.
	    adapterItem.mTextDataNum.setText(dataNum + "");
	    
	    // Each map pairs a cell's time string with the photo placeholder id, which SimpleAdapter
	    // binds to textTime and imgFile.
	    List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	    for (int i = 0; i < dataNum; i++) 
	    {
	        Map<String, Object> item = new HashMap<String, Object>();
	        
	        // getGridViewTime throws if the row's time array is shorter than its count.
	        item.put("text", listInfo.getGridViewTime(i));
	        item.put("image", R.drawable.def_photo_img);
	        
	        listData.add(item);
	    }

	    // SimpleAdapter 사용
	    SimpleAdapter baseAdapter2 = new SimpleAdapter(adapterItem.mGridView.getContext(), listData, R.layout.grid_view_picture_item,
	                                                        new String[] { "text", "image" }, new int[] { R.id.textTime, R.id.imgFile })
    	{
            @Override 
            public View getView (int position, View convertView, ViewGroup parent) 
            {
                // The placeholder and the text are bound by super before the thumbnail logic runs.
                View view = super.getView(position, convertView, parent);
                
                ImageView image = (ImageView)view.findViewById(R.id.imgFile);
                TextView text = (TextView)view.findViewById(R.id.textTime);
                
                // Integer math: gl_width 720 gives 240-40 = 200 wide and 200*9/16 = 112 high.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gl_width/3 - 40, (gl_width/3 - 40) * 9/16);
                image.setLayoutParams(params);
                image.setVisibility(View.VISIBLE);
                
                try
                {
                	String filename = ((Map<String, Object>)listData.get(position)).get("text").toString();
                    // The displayed string is used unchanged as the file name inside the picture
                    // thumbnail folder.
                    File updateFile = new File(MessageService.PIC_THUMBNAILPICTURE_TEMP + "/" + filename);
                    if(updateFile.exists())
                    {
                    	// No minimum size is checked. An empty or one-byte file makes the
                    	// end-marker index negative, which throws into the catch that shows the
                    	// placeholder.
                    	byte[] buf = new byte[(int)updateFile.length()];
                        BufferedInputStream bis;
                        try
                        {
                            bis = new BufferedInputStream(new FileInputStream(updateFile));
                            bis.read(buf, 0, buf.length);
                            bis.close();
                            
                            // only load thumbnails that end with the JPEG end-of-image marker
                            if(buf[buf.length-2] == (byte)0xff && buf[buf.length-1] == (byte)0xd9)
                            {
	                            // A file ending in the marker is scaled to 160 by 90. One without
	                            // it gets no request and keeps the placeholder bound by super.
	                            Picasso.with(mContext)
		                        .load(updateFile)
		                        .resize(160, 90)
		                        .into(image);
                            }
                        }
                        catch (Exception e)
                        {
                        	// Open or read failures show the placeholder.
                        	Picasso.with(mContext)
		                        .load(R.drawable.def_photo_img)
		                        .into(image);
                        }
                    }
                    else
                    {
                        // A missing thumbnail file also gets the placeholder.
                        Picasso.with(mContext)
                        .load(R.drawable.def_photo_img)
                        .into(image);
                    }
                    
                    text.setText(filename);
                }
                catch (Exception e) 
                {
                    // Any failure resolving the name hides the image; a recycled cell shows it again above.
                    image.setVisibility(View.GONE);
                }
                
                return view;
            }
	    };
      
	
        // The adapter and listeners are replaced on every bind so a recycled grid shows and
        // reports this row's cells, not the previous row's.
        adapterItem.mGridView.setAdapter(baseAdapter2);
        adapterItem.mGridView.setScrollingCacheEnabled(false);
    
        adapterItem.mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View convertView, int position, long arg3) 
            {
                Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                intent.putExtra("filename", listInfo.getGridViewName(position));
                // Nine cells per row in the flattened index: row 1, cell 0 gives 9.
                intent.putExtra("position", listposition * 9 + position);
    
                mContext.sendBroadcast(intent);
    
                // Consuming the long press keeps the click listener from firing as well.
                return true;
            }
        });
        
        adapterItem.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long arg3) 
            {
                Intent intent = new Intent("BROADCAST_DOWNLOAD");
                // The file name comes from the name array, which is separate from the time string
                // shown in the cell.
                intent.putExtra("filename", listInfo.getGridViewName(position));
                intent.putExtra("position", listposition * 9 + position);
                    
                mContext.sendBroadcast(intent);
                    
            }
        });
	    
	    return v;
    }
	
	private float getPixels(int unit)
	{
	    return (int) (unit * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	
	class ListAdapterItem 
	{
	    TextView mTextDate = null;
	    TextView mTextDataNum = null;
	    GridView mGridView = null;
	
		public ListAdapterItem(View v) 
		{
		    mTextDate = (TextView) v.findViewById(R.id.textDate);
		    mTextDataNum = (TextView) v.findViewById(R.id.textDataNum);
		    mGridView = (GridView)v.findViewById(R.id.gridViewList);
		}
	}

}
