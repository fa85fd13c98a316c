/*
 * Background reader for the serial descriptor in AnalogHelper.com_2. It appends each read to a
 * byte buffer and scans for a frame that starts with either module's address. It then checks the
 * frame's function code and length byte and decodes it into one AnalogEntity shared across frames.
 * After each decoded frame it notifies the completion listener and every registered
 * OnAnalogRespone, then drops the frame from the buffer. It runs until closeUart resets the
 * descriptor or cancellTask is called.
 */
package com.example.analoglib;

import android.util.Log;

import com.newland.jni.Linuxc;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class ReceiveThread extends Thread{

	char[] mData = new char[1024];
	/**
	 * Accumulates reads, and mCurrentLoadDataLen counts its valid bytes. Consumed bytes are
	 * shifted out so the unread part starts at index 0.
	 */
	byte[] mDataBytes = new byte[1024];

	
	private int mCurrentLoadDataLen = 0;

	private int mark_head = 0; //查询有没有 头命令
	
	private int count = 0 ;
	
	/**
	 * When true after a frame, enough bytes remain for another frame, and the next pass skips the
	 * serial read.
	 */
	private boolean islen = false ;
	
	private int lengthcount = 21 ; //帧长度

	/**
	 * Set as a side effect of findByteInReceiveData and read by the parsing that follows the
	 * search.
	 */
	private int type = 0; //模块类型 1- 4017 ; 2-4150
	
	private byte funCode = 0x03;
	
	private OnReceiveCompleteListener mListener ;
	
	public volatile boolean isCancellTask = false;
	
	public static boolean is4150Run = false ;
	public static boolean is4017Run = false;
	
	//模拟量采集时间
	public static long last4150RunTime = 0 ;
	public static long last4017RunTime = 0 ;
	
	public static long lastZiggbitRunTime = 0 ;
	
	public ReceiveThread() {
		// Every new instance builds the shared requests again from their first six bytes, so each
		// carries one CRC.
		AnalogHelper.ADAM4150Request=AnalogHelper.getCRCChar(Arrays.copyOf(AnalogHelper.ADAM4150Request, 6));
		AnalogHelper.ADAM4017Request=AnalogHelper.getCRCChar(Arrays.copyOf(AnalogHelper.ADAM4017Request, 6));

	}
	
	public void setOnCompleteListener(OnReceiveCompleteListener listener){
		this.mListener = listener;
	}
	
	/**
	 * isCancellTask is volatile, so the loop sees the flag on its next check; the current read and
	 * sleep finish first.
	 */
	public void cancellTask(){
		this.isCancellTask = true;
	}
	
	
	@Override
	public void run() {
		byte[] temp = new byte[1024]; 
		int receiveTempLength = -1 ;
		// One entity lasts for the thread's life, so a 4150 frame leaves the last 4017 values in
		// place and listeners get both.
		AnalogEntity entity = new AnalogEntity();
		while (AnalogHelper.com_2 > 0 && !isCancellTask) {
				if(!islen){
					receiveTempLength = Linuxc.receiveMsgUartHex(AnalogHelper.com_2, temp.length , temp);
				}
				

				try {
					// Pauses 45 ms after every read attempt, including empty ones.
					Thread.sleep(45);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// An empty or failed read is skipped; a failed one is reported through onError.
				if (receiveTempLength < 0 && mListener != null) {
					mListener.onError();
				}
				if (receiveTempLength <= 0) {
					continue;
				}
				Log.d("GS", "有数据接收到");
				AnalogHelper.collectState = 2;

				System.arraycopy(temp, 0, mDataBytes, mCurrentLoadDataLen, receiveTempLength);
				mCurrentLoadDataLen += receiveTempLength;
				
				while (true) {
					
						islen = false;
						
						mark_head = findByteInReceiveData(0, AnalogHelper.address4017Byte, AnalogHelper.address4150Byte);
						if (mark_head < 0) {
							mCurrentLoadDataLen = 0;
							break;
						}
						
						// A frame is its length byte plus five more bytes: 16+5=21 for the 4017
						// and 1+5=6 for the 4150.
						lengthcount = type == 1 ? 21 : 6;//4150 响应帧是6个字节

						// An incomplete frame stays buffered until the next read adds to it.
						if (mCurrentLoadDataLen - mark_head < lengthcount) { //帧数据尚未接收完整
							break;
						}
						
						funCode = type == 1 ? AnalogHelper.function4017InByte : AnalogHelper.function4150InByte;

						int length = type == 1 ? 16 : 1 ;
						
						// A wrong function code discards the candidate frame and any bytes before
						// it, then searches again.
						if (mDataBytes[mark_head + 1] != funCode) {// 判断第二个字节是不是功能码
							if (mCurrentLoadDataLen >= lengthcount) {
								mCurrentLoadDataLen -= (lengthcount + mark_head);
								if (mCurrentLoadDataLen > 0) {
									System.arraycopy(mDataBytes, mark_head + lengthcount, mDataBytes, 0, mCurrentLoadDataLen);
								}
							}
							continue;
						}
						
						// A wrong length byte also discards the frame, but stops scanning until
						// the next read.
						if (mDataBytes[mark_head+2] != length  ) { //判断第三个字节
							mCurrentLoadDataLen -= (lengthcount + mark_head);
							System.arraycopy(mDataBytes, mark_head + lengthcount, mDataBytes, 0, mCurrentLoadDataLen);
							break ;
						}
						
						// Moves the frame to the start of the buffer, where convert reads its channels.
						mCurrentLoadDataLen -= mark_head;
						System.arraycopy(mDataBytes, mark_head, mDataBytes, 0, mCurrentLoadDataLen);
						mark_head = 0;

						switch (type) {
						case 1:
							entity.temperatuer = AnalogHelper.convert(mDataBytes, AnalogHelper.SENSOR_TYPE.TEMPERATURE);
							entity.light = AnalogHelper.convert(mDataBytes, AnalogHelper.SENSOR_TYPE.LIGHT);
							entity.sumidity  = AnalogHelper.convert(mDataBytes, AnalogHelper.SENSOR_TYPE.HUMIDITY);
							entity.windSpeed = AnalogHelper.convert(mDataBytes, AnalogHelper.SENSOR_TYPE.WIND);
							entity.waterGage = AnalogHelper.convert(mDataBytes, AnalogHelper.SENSOR_TYPE.AIRPRESSURE);
							entity.co2  = AnalogHelper.convert(mDataBytes, AnalogHelper.SENSOR_TYPE.CO2);
							entity.airQuality = AnalogHelper.convert(mDataBytes, AnalogHelper.SENSOR_TYPE.AIRQUALITY);
							
							Log.d("GS" , "4017 完成采集");
							if(mListener != null){
								mListener.onComplete(true) ;
							}							last4017RunTime = System.currentTimeMillis();
							is4017Run = true ;
							break;
						case 2:
							is4150Run = true ;
							Log.d("GS" , "4150 完成采集");
							// The single data byte at index 3 is expanded by Tool.ToBinary7, and
							// characters 5, 4 and 6 give fire, smoke and body. Fire and smoke are
							// set on a non-'0' character, body on a '0'.
							AnalogHelper.R_Initial_Data = mDataBytes[mark_head+3];
							String strValue= Tool.ToBinary7(AnalogHelper.R_Initial_Data);
							char charFire=strValue.charAt(5);
							char charSmoke=strValue.charAt(4);
							char charBody=strValue.charAt(6);
							entity.R_Fire=charFire!='0';
							   System.out.println("analog R_Fire ="+entity.R_Fire);
							entity.R_Smoke=charSmoke!='0';
							entity.R_Body=charBody=='0';

							if(mListener != null){
								mListener.onComplete(false) ;	
							}
							last4150RunTime = System.currentTimeMillis();

							break;
						default:
							break;
						}
						
						
						// Listeners run on this thread, after the completion listener, and all see
						// the same shared entity.
						Map<String , OnAnalogRespone> responses = AnalogHelper.getInstance().getOnAnalogResponses();
						if(responses != null){
							Iterator<Map.Entry<String, OnAnalogRespone>> iterator = responses.entrySet().iterator();
							while(iterator.hasNext()){
								Map.Entry<String, OnAnalogRespone> entry = iterator.next();
								OnAnalogRespone response = entry.getValue();
								response.getAnalogValue(entity);
							}
						}

							// mark_head is 0 here, so exactly one frame is removed. islen then
							// records whether another full frame is already buffered.
							mCurrentLoadDataLen -= (lengthcount + mark_head);
							System.arraycopy(mDataBytes, mark_head + lengthcount, mDataBytes, 0, mCurrentLoadDataLen);
							if(mCurrentLoadDataLen >= lengthcount){
								islen = true ;
							}else{
								islen = false;
							}
						count = 0;
				}

		}

	}
	
	/**
	 * Only bytes before mCurrentLoadDataLen are searched. It returns the first index holding
	 * either address, or -1 if none does. A match on ch sets type 1 (4017), and a match on ch2
	 * sets type 2 (4150).
	 */
	private int findByteInReceiveData(int start, byte ch , byte ch2) {
		for (int i = start; i < mCurrentLoadDataLen; i++) {
			if (mDataBytes[i] == ch || mDataBytes[i] == ch2) {
				type = mDataBytes[i] == ch ? 1 : 2;
				return i;
			}
		}
		return -1;
	}

}
