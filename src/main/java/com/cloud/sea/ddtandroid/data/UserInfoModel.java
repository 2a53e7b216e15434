/*
 * User profile whose constructor fills every field except isLogin, which is initialised false,
 * with a placeholder: empty strings, zeros and the ufo value free.
 */
package com.cloud.sea.ddtandroid.data;

public class UserInfoModel {
	public boolean isLogin=false;;	
	public String NickName;
	public int UserID;
	public String UserName;
	public String ufo;
	public String UserFace;
	public int Coin;
	public long QQ;
	public int QqCheckState;
	public String Email;
	
	public UserInfoModel(){
		NickName="登录";
		UserID=0;
		UserName="";
		ufo="free";
		UserFace="";
		Coin=0;
		QQ=0;
		QqCheckState=0;
		Email="";
	}
}
