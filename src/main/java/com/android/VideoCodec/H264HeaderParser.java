/*
 * Reads picture width and height from an H.264 sequence parameter set. parse checks the NAL header
 * byte, copies the payload and hands it to Parse. Parse walks the SPS fields in bitstream order
 * through MSB-first bit readers that share the m_nCurrentBit cursor. Most fields are read only to
 * move that cursor; the macroblock counts and frame_mbs_only_flag set mWidth and mHeight.
 */
package com.android.VideoCodec;

public class H264HeaderParser {
    private int mWidth=0;
    private int mHeight=0;
    int index =0;

    public H264HeaderParser() {

    }

    /**
     * Zeroes the size first, so a buffer that is not an SPS leaves both getters at 0. A buffer
     * shorter than five bytes throws ArrayIndexOutOfBoundsException.
     */
    public void parse(byte[] data){
        mWidth=0;
        mHeight=0;
        // NAL header byte of an SPS
        if(data[4]!=0x67){
            return;
        }

        // The payload starts after four prefix bytes and the one-byte NAL header.
        byte[]sps =new byte[data.length-5];

        System.arraycopy(data, 5, sps, 0, sps.length);

        // The length is stored in m_nLength, but no read checks it, so a truncated SPS makes
        // ReadBit throw ArrayIndexOutOfBoundsException.
        short   length = (short)sps.length ;
        Parse( sps , length);
    }

    public int getWidth(){
        return mWidth;
    }

    public int getHeight(){
        return mHeight;
    }

    // SPS payload being parsed
    byte[ ] m_pStart;

    short m_nLength;

    int m_nCurrentBit;		// current bit position in m_pStart



    /**
     * Reads the most significant bit first and advances the cursor: bit 10 is byte 1, offset 3,
     * shifted right by 5. The & 1 drops the sign extension of negative bytes, so the result is
     * always 0 or 1.
     */
    int  ReadBit() {
        int nIndex = m_nCurrentBit/8;		// byte index
        int nOffset = m_nCurrentBit%8+1;	// 1-based bit offset within the byte

        m_nCurrentBit++;
        return (m_pStart[nIndex]>>(8-nOffset)) & 1; 
    }

    /**
     * Builds an n-bit unsigned value with the first bit most significant; n = 0 reads nothing and
     * returns 0.
     */
    int  ReadBits(int n) {
        int r = 0;
        int i;
        for (i = 0; i < n; i++)
        {
            r |= ReadBit() << (n - i - 1);
        }
        return r;
    }

    /**
     * Decodes ue(v): counts leading zeros up to 32, consumes the terminating 1, then adds the next
     * i bits to 2^i - 1. Bits 00101 give i = 2 and suffix 01, so the result is 1 + 3 = 4; a lone 1
     * gives 0.
     */
    int ReadExponentialGolombCode() {
        int r = 0;
        int i = 0;
        while ((ReadBit() == 0) && (i < 32))
        {
            i++;
        }
        r = ReadBits(i);
        r += (1 << i) - 1;
        return r;
    }

    /**
     * Maps ue(v) to se(v), with odd codes positive and even codes negative: 0, 1, 2, 3, 4 decode
     * to 0, 1, -1, 2, -2.
     */
    int ReadSE() {
        int r = ReadExponentialGolombCode();
        if ((r & 0x01)>0)
        {
            r = (r+1)/2;
        }
        else
        {
            r = -(r/2);
        }
        return r;
    }


    /**
     * Resets the cursor so one parser can handle several buffers. The parameters shadow the
     * fields, which is why the assignments use this.
     */
    void Parse (byte[] m_pStart, short m_nLength ) {
        // init
        this.m_pStart = m_pStart;
        this.m_nLength = m_nLength;
        this.m_nCurrentBit = 0;
        int profile_idc = ReadBits(8);					// profile_idc				u(8)
        int constraint_set0_flag = ReadBit();			// constraint_set0_flag		u(1)
        int constraint_set1_flag = ReadBit();			// constraint_set1_flag		u(1)
        int constraint_set2_flag = ReadBit();			// constraint_set2_flag		u(1)
        int constraint_set3_flag = ReadBit();			// constraint_set3_flag		u(1)
        int constraint_set4_flag = ReadBit();			// constraint_set4_flag		u(1)
        int constraint_set5_flag = ReadBit();			// constraint_set5_flag		u(1)
        int reserved_zero_2bits = ReadBits(2);			// reserved_zero_2bits		u(2)
        int level_idc = ReadBits(8);					// level_idc				u(8)
        int seq_parameter_set_id = ReadExponentialGolombCode();	// seq_parameter_set_id		ue(v)


        // These profiles carry extra chroma, bit-depth and scaling fields, and skipping them would
        // misalign every later read.
        if (profile_idc == 100 || profile_idc == 110 ||
                profile_idc == 122 || profile_idc == 244 ||
                profile_idc ==  44 || profile_idc ==  83 ||
                profile_idc ==  86 || profile_idc == 118 )
        {
            /* high profile */
            int chroma_format_idc = ReadExponentialGolombCode();
            if(chroma_format_idc == 3)
            {
                int residual_colour_transform_flag = ReadBit();
            }
            int bit_depth_luma_minus8 = ReadExponentialGolombCode();
            int bit_depth_chroma_minus8 = ReadExponentialGolombCode();
            int qpprime_y_zero_transform_bypass_flag = ReadBit();
            int seq_scaling_matrix_present_flag  = ReadBit();
            if(seq_scaling_matrix_present_flag >0)
            {
                int[] seq_scaling_list_present_flag = new int[8];
                for (int i = 0; i < 8; i++)
                {
                    seq_scaling_list_present_flag[i] = ReadBit();
                    if (seq_scaling_list_present_flag[i]>0)
                    {
                        // Lists 0-5 hold 16 entries and lists 6-7 hold 64. Once nextScale reaches
                        // 0, no more deltas are read for that list.
                        int sizeOfScalingList = (i < 6) ? 16 : 64;
                        int lastScale = 8;
                        int nextScale = 8;
                        int[]  delta_scale = new int[64];
                        int j = 0;
                        for (j = 0; j < sizeOfScalingList; j++)
                        {
                            if (nextScale!=0)
                            {
                                delta_scale[j] = ReadSE();
                                nextScale = (lastScale + delta_scale[j] + 256) % 256;

                            }
                            lastScale = (nextScale==0) ? lastScale : nextScale;
                        }
                    }
                }
            }
        }
        int log2_max_frame_num_minus4 = ReadExponentialGolombCode();
        int	pic_order_cnt_type = ReadExponentialGolombCode();
        if (pic_order_cnt_type == 0)
        {
            int log2_max_pic_order_cnt_lsb_minus4 = ReadExponentialGolombCode();
        }
        else if (pic_order_cnt_type == 1)
        {
            int delta_pic_order_always_zero_flag = ReadBit();
            int offset_for_non_ref_pic = ReadSE();
            int offset_for_top_to_bottom_field = ReadSE();
            int num_ref_frames_in_pic_order_cnt_cycle = ReadExponentialGolombCode();

            // Reads and discards one signed offset per frame in the cycle, so the cursor stays
            // aligned.
            for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++)
            {
                int tmpI = ReadSE();
            }
        }
        int num_ref_frames = ReadExponentialGolombCode();
        int gaps_in_frame_num_value_allowed_flag = ReadBit();
        int pic_width_in_mbs_minus1 = ReadExponentialGolombCode();
        int pic_height_in_map_units_minus1 = ReadExponentialGolombCode();

        int frame_mbs_only_flag = ReadBit();
        if(frame_mbs_only_flag == 0)
        {
            int mb_adaptive_frame_field_flag = ReadBit();
        }
        int direct_8x8_inference_flag = ReadBit();
        int frame_cropping_flag = ReadBit();
        if( frame_cropping_flag>0)
        {
            int frame_cropping_rect_left_offset = ReadExponentialGolombCode();
            int frame_cropping_rect_right_offset = ReadExponentialGolombCode();
            int frame_cropping_rect_top_offset = ReadExponentialGolombCode();
            int frame_cropping_rect_bottom_offset = ReadExponentialGolombCode();
        }
        int vui_parameter_present_flag = ReadBit();

        // Width counts 16-pixel macroblocks, so pic_width_in_mbs_minus1 = 79 gives 1280.
        mWidth = (pic_width_in_mbs_minus1 + 1) * 16;
        // With frame_mbs_only_flag 0, each map unit spans two fields, so 33 gives 2 * 34 * 16 =
        // 1088; with the flag set to 1, 44 gives 720. The zero terms subtract no crop offsets.
        mHeight  = (2 - frame_mbs_only_flag)* (pic_height_in_map_units_minus1 +1) * 16 - (0)* 2 - (0)* 2;
    }
}
