/*
 * Product record that mixes two styles: its four numeric fields are private behind getters and
 * setters, while its text fields, such as guid, title, author and download URL, are public and
 * start null.
 */
package com.cloud.sea.ddtandroid.data;

public class Sea_Product {
	private int pid;
	private int cid;
	private int typeid;
	private int coin;
	public String book_guid;
	public String prodname;
	public String info;
	public String title;
	public String stage;
	public String psn;
	public String author;
	public String pica;
	public String downloadurl;
	
	public void setPid(int pid) {
		this.pid = pid;
	}
	public int getPid() {
		return pid;
	}
	public void setCid(int cid) {
		this.cid = cid;
	}
	public int getCid() {
		return cid;
	}
	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}
	public int getTypeid() {
		return typeid;
	}
	public void setCoin(int coin) {
		this.coin = coin;
	}
	public int getCoin() {
		return coin;
	}
	
}
