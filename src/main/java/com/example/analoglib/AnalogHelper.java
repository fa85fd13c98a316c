/*
 * Shared state and helpers for the 4017 and 4150 modules. It holds the open serial descriptor, the
 * request and relay frames, and a channel table giving each sensor's byte position and range. It
 * also holds a lazily built singleton with the tag-to-listener map that ReceiveThread walks after
 * each frame. convert turns two bytes of a received frame into a scaled, formatted reading, and
 * getCRCChar appends a two-byte checksum to a command.
 */
package com.example.analoglib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalogHelper {
	/**
	 * Holds the descriptor opened by openPort, or -1 when closed; it is volatile so
	 * ReceiveThread's loop sees the reset from closeUart.
	 */
	public static volatile int com_2 = -1;
	public static int collectState = 0;//数据采集状态 , 0 未开始 1 开始 2  有数据接收

	public static int R_Initial_Data = 0x00 ;
	
	/**
	 * channel picks the byte pair in a frame, and readings scale linearly between minRange and
	 * maxRange. The -1 ranges of AIRQUALITY are unused because convert handles that type
	 * separately.
	 */
	public static enum SENSOR_TYPE{
		TEMPERATURE(1,50,0,true), LIGHT(2,20000,0,true) , HUMIDITY(3,100,0,true) ,
		WIND(4,70,0,true), AIRPRESSURE(5,110,0,false), CO2(7,5000,0,true) , AIRQUALITY(8,-1,-1,false);
		
		int channel ;
		int maxRange;	//大值
		int minRange; 	//小值
		boolean decimalFlag;

		private SENSOR_TYPE(int aChannel ,int aMaxRange, int aMinRange , boolean aFlag){
			channel = aChannel ;
			minRange = aMinRange;
			maxRange = aMaxRange;
			decimalFlag = aFlag;	//小数类型标志
		}
	}
	//4150 命令头信息
		public static byte function4150InByte = 0x01;
		public static byte function4017InByte = 0x03;
		
		public static byte address4150Byte = 0x01;

		public static byte function4150OutByte = 0x05;

	//4017 命令头信息
		public static byte address4017Byte = 0x02;

		public static byte function4017OutByte = 0x05;

	//4150 查询入参数
		public static char[] ADAM4150Request=new char[]{(char)address4150Byte,(char)function4150InByte,0x00,0x00,0x00,0x07};

	//4017 查询入参数
		public static char[] ADAM4017Request=new char[]{(char)address4017Byte,(char)function4017InByte,0x00,0x00,0x00,0x08};

	//--------------------改接线继电器
	
	//路灯
	public static char[] STREET_OPEN=new char[]{(char)address4150Byte,(char)function4150OutByte,0x00,0x12,0x00ff,0x00,0x2C, 0x3F};
	public static char[] STREET_CLOSE=new char[]{(char)address4150Byte,(char)function4150OutByte,0x00,0x12,0x00,0x00,0x6D,0xCF};
	//走廊灯
	public static char[] CORRIDOR_OPEN=new char[]{(char)address4150Byte, (char)function4150OutByte, 0x00,0x11,0xFF, 0x00, 0xDC, 0x3F};
	public static char[] CORRIDOR_CLOSE=new char[]{(char)address4150Byte, (char)function4150OutByte, 0x00, 0x11, 0x00, 0x00, 0x9d, 0xCF};
	private static AnalogHelper mHelper ;
	
	private Map<String, OnAnalogRespone> mOnAnalogResponseMap ;
	
	/**
	 * Created once under the class lock on first use, so every caller shares the same listener
	 * map.
	 */
	public static AnalogHelper getInstance(){
		if(mHelper == null){
			synchronized (AnalogHelper.class) {
				if(mHelper == null){
					mHelper = new AnalogHelper();
				}
			}
		}
		return mHelper ;
	}
	
	private AnalogHelper(){
		mOnAnalogResponseMap = new ConcurrentHashMap<String, OnAnalogRespone>();
	}
	
	public Map<String, OnAnalogRespone>  getOnAnalogResponses(){
		return mOnAnalogResponseMap;
	} 
	
	/**
	 * This is a ConcurrentHashMap, so other threads may add to it while the receive thread
	 * iterates it.
	 */
	public void addOnAnalogOnResponse(String tag , OnAnalogRespone onRenspone){
		mOnAnalogResponseMap.put(tag, onRenspone);
	}
	
	//电量转换
	public static String convert(byte[] valueChar , SENSOR_TYPE type){
		byte[]  typeValue = getByteValue(valueChar, type);
		int sensorValue = ((typeValue[1]&0xff)<<8|(typeValue[0]&0xff));
		String result = "";
		if (SENSOR_TYPE.AIRQUALITY == type) {
			result = Tool.twoDecimals(sensorValue/100.0d);
		}else{
			double value = (type.maxRange - type.minRange)/65535.0 * sensorValue + type.minRange;
			if(type.decimalFlag){
				 result =  Tool.oneDecimal(value);
			}else{
				result =  Tool.twoDecimals(value);
			}
		}
		
		return result;
	}

	/**
	 * Channel n reads frame bytes 2n+1 and 2n+2, with the lower index becoming the high byte.
	 * TEMPERATURE (channel 1) uses bytes 3 and 4, and CO2 (channel 7) uses bytes 15 and 16. The
	 * frame must therefore start at index 0.
	 */
	private static byte[] getByteValue(byte[] value , SENSOR_TYPE type) {
		int Channel = type.channel -1;
		int hightAddress = Channel*2+3+1;
		int lowAddress  = Channel*2+3;
		
		byte[] temp = new byte[2];
		temp[0] = value[hightAddress];
		temp[1] = value[lowAddress];
		return temp;
	}


	/**
	 * The output is cmd followed by the checksum's low byte and then its high byte, so a 6-char
	 * request becomes 8 chars. cmd itself is left unchanged.
	 */
	public static char[] getCRCChar(char[] cmd) {
		//CRC校验码
		CheckTransform crc=new CheckTransform();
		int value=crc.ComputeChecksum(cmd);
		int intCRCLow=(value)& 0x00ff;
		int intCRCHigh=(value>>>8)& 0x00ff;
		char[] newout=new char[cmd.length+2];
		int len=newout.length;
		for(int i = 0 ; i < newout.length;i++){
			if(i == len-2) {
				newout[(len-2)]=(char)(intCRCLow);
			}else if(i == len-1 ){
				newout[(len-1)]=(char)(intCRCHigh);
			}else{
				newout[i]=cmd[i];
			}
		}
		 return newout;
	}
	
}
