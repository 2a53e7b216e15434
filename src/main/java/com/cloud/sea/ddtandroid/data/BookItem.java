/*
 * Plain data bean for one book record, with a getter and setter pair per field and no checks or
 * logic. The int fields read 0 and the String and Date fields read null until a setter runs.
 */
package com.cloud.sea.ddtandroid.data;

import java.util.Date;

public class BookItem {
	private int bid;
	private int pagecount;
	private int uid;
	private int booktype;
	private String stage;
	private String bookname;
	private String author;
	private String ver;
	private String bookurl;
	private String bookinfo;
	/**
	 * The getters for the two dates hand back the stored Date object itself, so a caller that
	 * mutates it also changes this item.
	 */
	private Date updatetime;
	private Date createtime;
	
	/**
	 * bid is stored exactly as given; nothing here checks that it is positive or unique.
	 */
	public void setBid(int bid) {
		this.bid = bid;
	}
	public int getBid() {
		return bid;
	}
	public void setPagecount(int pagecount) {
		this.pagecount = pagecount;
	}
	public int getPagecount() {
		return pagecount;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public int getUid() {
		return uid;
	}
	public void setBooktype(int booktype) {
		this.booktype = booktype;
	}
	public int getBooktype() {
		return booktype;
	}
	public void setStage(String stage) {
		this.stage = stage;
	}
	public String getStage() {
		return stage;
	}
	public void setBookname(String bookname) {
		this.bookname = bookname;
	}
	public String getBookname() {
		return bookname;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getAuthor() {
		return author;
	}
	public void setVer(String ver) {
		this.ver = ver;
	}
	public String getVer() {
		return ver;
	}
	public void setBookurl(String bookurl) {
		this.bookurl = bookurl;
	}
	public String getBookurl() {
		return bookurl;
	}
	public void setBookinfo(String bookinfo) {
		this.bookinfo = bookinfo;
	}
	public String getBookinfo() {
		return bookinfo;
	}
	public void setUpdatetime(Date updatetime) {
		this.updatetime = updatetime;
	}
	public Date getUpdatetime() {
		return updatetime;
	}
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
	public Date getCreatetime() {
		return createtime;
	}
}
