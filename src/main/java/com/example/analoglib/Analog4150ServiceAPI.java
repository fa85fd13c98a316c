/*
 * Static front end for the serial link. openPort opens a UART and stores its descriptor in
 * AnalogHelper.com_2. The send methods write request or relay frames to that descriptor, and
 * closeUart releases it. The get methods register listeners in AnalogHelper's tag map, and
 * ReceiveThread calls those listeners with each parsed AnalogEntity.
 */
package com.example.analoglib;

import android.util.Log;

import com.newland.jni.Linuxc;

public class Analog4150ServiceAPI {

	/**
	 * 发送4150 请求帧
	 */
	public static void send4150(){
		Log.d("GS" , "发送4150") ;
		sendCMD(AnalogHelper.com_2, AnalogHelper.ADAM4150Request) ;
	}
	
	/**
	 * 发送4017 请求帧
	 */
	public static void send4017(){
		Log.d("GS" , "发送4017") ;
		sendCMD(AnalogHelper.com_2, AnalogHelper.ADAM4017Request) ;
	}
	
	/**
	 * 发送继电器控制命令
	 */
	public static void sendRelayControl(char[] cmd){
		sendCMD(AnalogHelper.com_2, cmd);
	}

	/**
	 * The char count of cmd is passed as the frame length.
	 */
	private static void sendCMD(int fd , char[] cmd){
		String strcmd = String.valueOf(cmd) ;
		Linuxc.sendMsgUartHex(fd , strcmd,strcmd.length());
	}
	
	
	
	/**
	 * 得到 人体返回值
	 * @param tag  标签
	 * @param valueResponse 回调对象
	 */
	public static void getPerson(String tag , final OnPersonResponse valueResponse){
		// A later registration under the same tag, from any of the three get methods, replaces
		// this one. Each parsed frame calls the callback twice, first with a boolean and then with
		// text.
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag, new OnAnalogRespone() {
			@Override
			public void getAnalogValue(AnalogEntity entity) {
				valueResponse.onValue(entity.R_Body);
				valueResponse.onValue(entity.R_Body ? "有人" : "无人");
			}
		});
	}
	
	/**
	 * 得到 烟雾返回值
	 * @param tag
	 * @param valueResponse
	 */
	public static void getSmork(String tag , final OnSmorkResponse valueResponse){
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag, new OnAnalogRespone() {
			@Override
			public void getAnalogValue(AnalogEntity entity) {
				valueResponse.onValue(entity.R_Smoke);
				valueResponse.onValue(entity.R_Smoke ? "有":"无");
			}
		});
	}
	
	/**
	 * 得到 火情返回值
	 * @param tag
	 * @param valueResponse
	 */
	public static void getFire(String tag , final OnFireResponse valueResponse){
		AnalogHelper.getInstance().addOnAnalogOnResponse(tag, new OnAnalogRespone() {
			@Override
			public void getAnalogValue(AnalogEntity entity) {
				valueResponse.onValue(entity.R_Fire);
				valueResponse.onValue(entity.R_Fire ? "有":"无");
			}
		});
	}
	
	
	/**
	 * 打开串口  打开失败返回值 <= 0
	 * @param com1 串口号
	 * @param mode  未使用, 由串口号决定
	 * @param baudRate 波特率
	 */
	public static int openPort(int com1 , int mode ,int baudRate){
		int com_fd = -1 ;
		try{
			// The mode argument is ignored: ports up to 3 open with mode 0, and higher ports with
			// mode 1.
			mode = getMode(com1);
			com_fd = Linuxc.openUart(com1, mode);
			if (com_fd <= 0) {
				return com_fd;
			}
			// The descriptor is stored before setUart runs, and it is returned whether or not
			// setUart reports success.
			AnalogHelper.com_2 = com_fd;
			int status = Linuxc.setUart(com_fd, (char)baudRate);
			if(mode == 3){
				status = 1;
			}
			if (status <= 0) {
				return com_fd;
			}
		}catch(Exception e){
			com_fd = -1 ;
		}
		return com_fd;
	}
	
	private static int getMode(int com1) {
		if (com1<=3) {
			return 0;
		}
		return 1;
	}
	
	/**
	 * 关闭串口
	 */
	public static void closeUart(){
		// Resetting to -1 ends ReceiveThread's loop and makes a repeat call do nothing.
		if(AnalogHelper.com_2 > 0 ){
			Linuxc.closeUart(AnalogHelper.com_2) ;
			AnalogHelper.com_2 = -1 ;
		}
	}
}
