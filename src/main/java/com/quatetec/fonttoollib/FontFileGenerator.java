/*
 * Builds a bitmap font file from a text string: unique characters become CharacterInfo objects,
 * their data offsets are laid out, and then an 8-byte header, an index table ending in four 0xFF
 * bytes, and the packed glyph data are written in that order. generateFile drives the sequence,
 * and genCharacterInfo must finish before anything is written because the index entries carry the
 * offsets it assigns. mList holds the CharacterInfo objects between steps, and mBitmapList
 * receives each scaled glyph bitmap as its data is written.
 */
package com.quatetec.fonttoollib;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FontFileGenerator {
	public static final String TAG="FontFileGenerator";
	private List mList;
	private List<Bitmap> mBitmapList;
	/**
	 * Parsed as hexadecimal in genHeader.
	 */
	private String mChip="98660";
	private String mText="\u4f82\u7194\u892a\u64ae";
	private String mOutFile="";
	private int mSize=32;       // 字号
	
	public FontFileGenerator(){
		mList=new ArrayList();
        mBitmapList=new ArrayList<Bitmap>();
	}
	
	public void setChip(String chip){
		mChip=chip;
	}
	
	public void setText(String t){
		mText=t;
	}
	
	public void setSize(int size){
		mSize=size;
	}
	
	public void setOutPutFile(String file){
		mOutFile=file;
	}

	/**
	 * Filled only while glyph data is written and cleared by genCharacterInfo, so it is complete
	 * only after a successful generateFile.
	 */
	public List<Bitmap> getBitmapList(){
		return mBitmapList;
	}
	
	//生成字库文件
	 public boolean generateFile(){

        Environment.getExternalStorageDirectory().getAbsolutePath();
        Log.v(TAG,Environment.getExternalStorageDirectory().getPath());
        if(mText.isEmpty()){
            return false;
        }
        if(mOutFile.isEmpty()){
            return false;
        }

        // Mode "rw" does not truncate, so a longer old file would otherwise keep trailing bytes.
        File destFile=new File(mOutFile);
        if(destFile.exists()){
            destFile.delete();
        }
        RandomAccessFile file;
        // Runs before the file is opened, so a render failure leaves no partial output.
        if(false==genCharacterInfo()){
            return false;
        }

        try {

            file = new RandomAccessFile(mOutFile,"rw");

            // 生成头部数据
            if(false==genHeader(file))
            {
                return false;
            }

            // 生成索引表数据
            if(false==genIndexTable(file))
            {
                return false;
            }

            // 生成各个字符数据
            if(false==genCharacterData(file)){
                return false;
            }

            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
	
	//生成字库信息
	public boolean genCharacterInfo(){
		if(mText.isEmpty()){
			return false;
		}
		// Clearing lets repeated calls start from an empty list.
		mList.clear();
		mBitmapList.clear();
		//去除重复字符
        String resultStr="";
        // Keeps the first occurrence of each character in order, e.g. "abca" becomes "abc".
        HashMap map = new HashMap();
        for (int i = 0; i < mText.length(); i++) {
            // Deduplicates by code point, so a surrogate pair is kept or dropped whole.
            String str = mText.substring(i, mText.offsetByCodePoints(i, 1));
            i += str.length() - 1;
            if (!map.containsKey(str)) {
                map.put(str,str);
                resultStr += str;
            }
        }
        // mText is replaced by the deduplicated text, so later calls see that.
        mText=resultStr;

        int codeCnt=mText.length();
        int pos=0;
        while(pos<codeCnt){
            int pt=mText.codePointAt(pos);
            // Takes the whole code point at pos; pos and codeCnt both count chars.
            mList.add(new CharacterInfo(pt, mText.substring(pos,pos+Character.charCount(pt)),mSize));
            pos+= Character.charCount(pt);
        }

        for(int k=0;k<mList.size();k++){	
			CharacterInfo info=(CharacterInfo)mList.get(k);
			if(false==info.genCharacterInfo()){
				return false;
			}
		}
		
		// 第一个字符数据的偏移：8字节头部 + 索引表 + 4字节结束标记
		int dataOffset=8+mList.size()*getCharacterIndexTableInfoSize()+4;
		
		for(int k=0;k<mList.size();k++){
			CharacterInfo info=(CharacterInfo) mList.get(k);
			info.setDataOffset(dataOffset);
			dataOffset+=info.getCharacterDataSize();
			
		}
		
		return true;
	}
	
	// 生成头部数据
	private boolean genHeader(RandomAccessFile file){
		// Text that is not hexadecimal throws NumberFormatException, which the IOException catch
		// below does not handle.
		int hex_chip=Integer.parseInt(mChip,16);
		
		try {
			file.seek(0);
			file.writeByte((int)hex_chip&0xff);
			file.writeByte((int) (hex_chip>>8)&0xff);
			file.writeByte((int) (hex_chip>>16)&0xff);
			file.writeByte((int) (hex_chip>>24)&0xff);
			// Font size follows the chip value as another little-endian 4-byte word.
			file.writeByte((int)mSize&0xff);
			file.writeByte((int) (mSize>>8)&0xff);
			file.writeByte((int) (mSize>>16)&0xff);
			file.writeByte((int) (mSize>>24)&0xff);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
				
		return true;
	}
	
	// 生成所有索引表数据
	private boolean genIndexTable(RandomAccessFile file){
		for(int i=0;i<mList.size();i++){
			CharacterInfo info=(CharacterInfo)mList.get(i);
			if(false==info.genIndexTable(file)){
				return false;
			}
		}

		try {
			// These four bytes are the +4 counted in the offsets from genCharacterInfo.
			file.writeByte(0xff);  // 索引表结束标记
			file.writeByte(0xff);
			file.writeByte(0xff);
			file.writeByte(0xff);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	// 生成所有字符数据
	private boolean genCharacterData(RandomAccessFile file){
		for(int i=0;i<mList.size();i++){
			CharacterInfo info=(CharacterInfo)mList.get(i);
			if(false==info.genCharacterData(file)){
				return false;
			}
			// Bitmaps are added in mList order, so positions in both lists match.
			mBitmapList.add(info.getCharacterDataBitmap());
		}
		return true;
	}

	//返回字符索引信息个数单元体大小
	public int getCharacterIndexTableInfoSize(){
		// Must equal the 8 bytes CharacterInfo.genIndexTable writes per entry, or every data
		// offset shifts.
		return 8;
	}
	
}
