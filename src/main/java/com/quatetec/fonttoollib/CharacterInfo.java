/*
 * Renders one character with a default Paint into a bitmap scaled to mSize pixels high, then packs
 * it into a 1-bit-per-pixel buffer for a font file. genCharacterInfo must run first: it fills the
 * bitmap, the packed data, the bytes per row and the used pixel width, which getCharacterDataSize,
 * genIndexTable and genCharacterData then read. The owner sets the data offset between those calls
 * so the index entry points at where this character's bytes will land.
 */
package com.quatetec.fonttoollib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public class CharacterInfo {
	public static final String TAG="CharacterInfo";
	private int mUCode;
	private String mChar;
	private byte [] mData;
	private int mSize=32; //文字大小
	/**
	 * Bytes per packed row, always a multiple of 4.
	 */
	private int mLineBytes;
	/**
	 * Columns up to and including the rightmost lit pixel, at least 1.
	 */
	private int mLinePixels;
	private Bitmap gl_Bitmap=null;
	/**
	 * Absolute file position of this character's packed data.
	 */
	private int mDataOffset;
	
	public CharacterInfo(int code,String c,int size){
		mUCode=code;
		mChar=c;
		mSize=size;
	}
	
	//获得文字位图数据大小
	public int getCharacterDataSize(){
		// mData is null until genCharacterInfo has succeeded.
		return mData.length;
	}
	
	//获得文字图片位图
	public Bitmap getCharacterDataBitmap(){
		return gl_Bitmap;
	}
	
	public void setDataOffset(int addr){
		mDataOffset=addr;
	}
	
	//产生文字数据
	public boolean genCharacterInfo(){
		if(mChar.isEmpty()){
			return false;	
		}
		
		Paint paint=new Paint();
		paint.setTextSize(mSize);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.LEFT);
			
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // top is negative, so this baseline puts the top of the font's box at y=0.
        int baseline = -fontMetrics.top;
        int font_height=fontMetrics.bottom-fontMetrics.top;
        int font_width=(int) Math.ceil(paint.measureText(mChar));

        //生成位图
        Bitmap bm =Bitmap.createBitmap(font_width, font_height, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bm);
        // A black background leaves non-zero channels only where the white glyph was drawn.
        canvas.drawRGB(0, 0, 0);
        canvas.drawText(mChar,0, baseline, paint);
        
        //对位图进行缩放
        int w1=(int) Math.ceil(font_width*1.0/font_height*mSize);
        int h1=mSize;
        Log.v(TAG,String.format("%s tw %d th %d w %d h %d",mChar,font_width,font_height,w1,h1));
        Bitmap new_bm=Bitmap.createScaledBitmap(bm, w1, h1, true);
		int [] src=new int[w1*h1];

		new_bm.getPixels(src, 0, w1, 0, 0, w1, h1);
		
		//产生位图数据
		gl_Bitmap=new_bm;
		
        // Pads each row to whole 32-bit words: w1=24 gives 4 bytes, w1=33 gives 8.
        int line_bytes=(w1+31)/32*4;
        mData= new byte[line_bytes*h1];
        mLineBytes=line_bytes;
        for(int i=0;i<(line_bytes*h1);i++){
        	mData[i]=0;
        }
        
		for(int i=0;i<h1;i++){
			for(int j=0;j<w1;j++){
				int pix=src[i*w1+j];
				int r=Color.red(pix);
				int g=Color.green(pix);
				int b=Color.blue(pix);
				// Any grey pixel counts as set. Bits run most significant first, so column 10 sets
				// 0x20 in byte 1 of the row.
				if((r>0)&&(g>0)&&(b>0)){
					mData[i*line_bytes+j/8]|=(0x80>>(j%8));
				} else {
					mData[i*line_bytes+j/8]&=~(0x80>>(j%8));
				}
			}
		}
		
		//计算实际占用像素宽度,逐行从右向左查找文字像素点的最大列号
		int maxWh=0;
		for(int i=0;i<h1;i++){
			for(int j=(w1-1);j>=0;j--){
				int pix=src[i*w1+j];
				int r=Color.red(pix);
				int g=Color.green(pix);
				int b=Color.blue(pix);
				// Scans each row from the right for a glyph pixel, set the same way as in the bits
				// above. maxWh only grows, and the scan stops early once it reaches the last column.
				if((r>0)&&(g>0)&&(b>0)){
					if(j>maxWh){
						maxWh=j;
						break;
					}
				}
			}
			if(maxWh==(w1-1)){
				break;
			}
		}
		// Example: rightmost lit column 22 gives 23; a blank glyph leaves 1.
		mLinePixels=maxWh+1;
		Log.v(TAG,String.format("line pixels %d",mLinePixels));
		return true;
	}
	
	//生成索引表
	public boolean genIndexTable(RandomAccessFile file){
		try {
			// Each 8-byte entry is little-endian: low 16 bits of the code point, bytes per row,
			// used width, then the 4-byte data offset.
			file.writeByte(mUCode&0xff);       // ucode
            file.writeByte((mUCode>>8)&0xff);
			// writeByte keeps only the low 8 bits, so values above 255 wrap.
			file.writeByte(mLineBytes);        // 位图数据占用字节
			file.writeByte(mLinePixels);       // 每行实际占用几个像素
			file.writeByte((mDataOffset)&0xff); // 该字符数据开始位置
			file.writeByte((mDataOffset>>8)&0xff);
			file.writeByte((mDataOffset>>16)&0xff);
			file.writeByte((mDataOffset>>24)&0xff);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	//生成数据
	public boolean genCharacterData(RandomAccessFile file){
		try {
			// Writes at the file's current position, which must already equal mDataOffset for the
			// index to match.
			file.write(mData);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
