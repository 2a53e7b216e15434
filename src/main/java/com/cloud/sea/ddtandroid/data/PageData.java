/*
 * Bean for one page, holding its ids, page number, name, picture, row index and the list of
 * PageEvent entries placed on it. It has no logic, only get and set pairs.
 */
package com.cloud.sea.ddtandroid.data;

import java.util.List;

public class PageData {
	private int pgid=0;
	private int bgmid=0;
	private int libid=0;
	private int pagenum=0;
	private String unid;
	private String pagename;
	private String pic;
	/**
	 * Defaults to -1 rather than 0, so a page that was never given a row reads as unplaced.
	 */
	private int rowindex=-1;
	/**
	 * Null until setPd runs, so callers must handle a null list.
	 */
	private List<PageEvent> pd;
	
	public PageData(){
		
	}
	
	public void setPgid(int pgid) {
		this.pgid = pgid;
	}
	public int getPgid() {
		return pgid;
	}
	public void setBgmid(int bgmid) {
		this.bgmid = bgmid;
	}
	public int getBgmid() {
		return bgmid;
	}
	public void setLibid(int libid) {
		this.libid = libid;
	}
	public int getLibid() {
		return libid;
	}
	public void setUnid(String unid) {
		this.unid = unid;
	}
	public String getUnid() {
		return unid;
	}
	public void setPagename(String pagename) {
		this.pagename = pagename;
	}
	public String getPagename() {
		return pagename;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getPic() {
		return pic;
	}
	public void setPagenum(int pagenum) {
		this.pagenum = pagenum;
	}
	public int getPagenum() {
		return pagenum;
	}
	public void setRowindex(int rowindex) {
		this.rowindex = rowindex;
	}
	public int getRowindex() {
		return rowindex;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show through getPd.
	 */
	public void setPd(List<PageEvent> pde) {
		this.pd = pde;
	}

	public List<PageEvent> getPd() {
		return pd;
	}
	
}
