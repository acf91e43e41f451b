/*
 * Binds a list of ListViewData rows, each shown as a title, a cell count and an embedded grid of
 * video thumbnails. For each row, getView builds a new SimpleAdapter over that row's time strings.
 * The adapter's overridden getView turns each time string into a .jpg thumbnail name, picks a
 * folder by gl_type, and passes the file to Picasso only when it ends like a complete JPEG.
 * Tapping or long-pressing a grid cell sends a broadcast with the cell's name and a flattened
 * index.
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

public class ListViewAdapter extends BaseAdapter 
{
	final String LOG_TITLE = "GridViewList => ListViewAdapter";
	
	Context mContext = null;
	LayoutInflater mInflater = null;
	/**
	 * Rows are held by reference and read directly by getCount and getItem, so the list must not
	 * be null.
	 */
	List<ListViewData> mListVieData = null;
	/**
	 * Width in pixels used to size every thumbnail: each gets a third of it minus 40.
	 */
	int gl_width = 0;
	int gl_height = 0;
	/**
	 * Selects the thumbnail folder: 4 reads from the record folder, any other value from the
	 * protect folder.
	 */
	int gl_type = 0;
	
	
	public ListViewAdapter(Context context, List<ListViewData> data, int width, int height, int type)
	{
	    mContext = context;
	    mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mListVieData = data;   
	    gl_type = type;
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
	    // Every row reports id 0, and nothing in this adapter reads the id.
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
	
	    // The holder is reused only when the recycled view carries one. Otherwise the row layout
	    // is inflated and a new holder is attached, so the findViewById lookups run once per
	    // inflated view.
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
	    // Concatenating with an empty string turns the count into text; passing the int alone
	    // would make setText treat it as a string resource id.
	    adapterItem.mTextDataNum.setText(dataNum + "");
	    
	    // One map per grid cell, pairing the time string with the default video drawable id.
	    // SimpleAdapter binds these to textTime and imgFile before the override below replaces the
	    // image.
	    List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	    // The row's time array must hold at least getGridViewCount entries, or getGridViewTime
	    // throws here.
	    for (int i = 0; i < dataNum; i++) 
	    {
	        Map<String, Object> item = new HashMap<String, Object>();
	        
	        item.put("text", listInfo.getGridViewTime(i));
	        
	        try
	        {	        
		        item.put("image", R.drawable.def_video_img);
	        }
	        catch (Exception e)
	        {
	        	
	        }
	        
	        listData.add(item);
	    }

	    // SimpleAdapter 사용
	    SimpleAdapter baseAdapter2 = new SimpleAdapter(adapterItem.mGridView.getContext(), listData, R.layout.grid_view_item,
	                                                        new String[] { "text", "image" }, new int[] { R.id.textTime, R.id.imgFile })
    	{
            @Override 
            public View getView (int position, View convertView, ViewGroup parent) 
            {
                // super binds the default drawable and the time text first, so a cell whose
                // thumbnail is missing or rejected keeps the default image.
                View view = super.getView(position, convertView, parent);
                
                ImageView image = (ImageView)view.findViewById(R.id.imgFile);
                TextView text = (TextView)view.findViewById(R.id.textTime);
                
                // In integer math the width is a third of gl_width less 40, and the height is 9/16
                // of that; gl_width 1080 gives 320 by 180.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gl_width/3 - 40, (gl_width/3 - 40) * 9/16);
                image.setLayoutParams(params);
                
                try
                {
                	String filename = ((Map<String, Object>)listData.get(position)).get("text").toString();
                	String thumbnail_file = "";
                	// Every occurrence of "avi" (or else "mp4") is replaced, so "a.avi" becomes
                	// "a.jpg". A name with neither leaves the thumbnail name empty.
                	if(filename.contains("avi") == true)
                	{
                		thumbnail_file = filename.replace("avi", "jpg");
                	}
                	else if(filename.contains("mp4") == true)
                	{
                		thumbnail_file = filename.replace("mp4", "jpg");
                	}
                	
                	File updateFile;
                	if(gl_type == 4)
                	{	
                		updateFile = new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP + "/" + thumbnail_file);
                	}
                	else
                	{
                		updateFile = new File(MessageService.PROTECT_THUMBNAILPICTURE_TEMP + "/" + thumbnail_file);
                	}
                    
                    if(updateFile.exists())
                    {
                    	// Files of 100 bytes or less get the default drawable at once. A missing
                    	// file gets no Picasso request and keeps what super bound.
                    	if(updateFile.length() > 100)
                    	{
	                    	// The whole file is read into memory so its last two bytes can be
	                    	// checked, with a single read call used to fill the buffer.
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
		                            // Scales to 160 by 90, the same 16:9 shape as the layout
		                            // params. A file without the end marker loads nothing and
		                            // keeps the default drawable.
		                            Picasso.with(mContext)
			                        .load(updateFile)
			                        .resize(160, 90)
			                        .into(image);
	                            }
	                        }
	                        catch (Exception e)
	                        {
	                        	// Any open or read failure replaces the image with the default
	                        	// drawable.
	                        	Picasso.with(mContext)
			                        .load(R.drawable.def_video_img)
			                        .into(image);
	                        }
                    	}
                    	else
                    	{
                    		Picasso.with(mContext)
	                        .load(R.drawable.def_video_img)
	                        .into(image);
                    	}
                    }
                    
                    text.setText(filename);
                }
                catch (Exception e) 
                {
                    // Any failure in the outer block, such as a null "text" value, hides the image
                    // for this cell.
                    image.setVisibility(View.GONE);
                }
                
                return view;
            }
	    };
      
	
        // A new adapter and new listeners are attached on every bind. This way a recycled row's
        // grid shows this row's cells, and its listeners capture this row's listInfo and
        // listposition.
        adapterItem.mGridView.setAdapter(baseAdapter2);
        adapterItem.mGridView.setScrollingCacheEnabled(false);
    
        adapterItem.mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View convertView, int position, long arg3) 
            {
                Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                // The broadcast carries the cell's name from the name array, not the time string
                // shown in the cell.
                intent.putExtra("filename", listInfo.getGridViewName(position));
                // The flattened index counts nine cells per row: row 2, cell 4 gives 2*9+4 = 22.
                intent.putExtra("position", listposition * 9 + position);
    
                mContext.sendBroadcast(intent);
    
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
        
        adapterItem.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long arg3) 
            {
                Intent intent = new Intent("BROADCAST_DOWNLOAD");
                intent.putExtra("filename", listInfo.getGridViewName(position));
                // Uses the same flattened index as the long press, so both broadcasts identify a
                // cell the same way.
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
