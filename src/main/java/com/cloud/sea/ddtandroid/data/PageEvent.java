/*
 * Bean for one event on a page. It carries ids for the event, its page, the page number, libid and
 * ctid. The hot area is kept as a single unparsed string. Every field is read and written only
 * through a getter and setter pair.
 */
package com.cloud.sea.ddtandroid.data;

public class PageEvent {
	private int evid;
	private int pgid;
	private int pagenum;
	private int libid;
	private int ctid;
	private String unid;
	private String hotarea;
	
	public void setEvid(int evid) {
		this.evid = evid;
	}
	public int getEvid() {
		return evid;
	}
	public void setPgid(int pgid) {
		this.pgid = pgid;
	}
	public int getPgid() {
		return pgid;
	}
	public void setPagenum(int pagenum) {
		this.pagenum = pagenum;
	}
	public int getPagenum() {
		return pagenum;
	}
	public void setLibid(int libid) {
		this.libid = libid;
	}
	public int getLibid() {
		return libid;
	}
	public void setCtid(int ctid) {
		this.ctid = ctid;
	}
	public int getCtid() {
		return ctid;
	}
	public void setUnid(String unid) {
		this.unid = unid;
	}
	public String getUnid() {
		return unid;
	}
	public void setHotarea(String hotarea) {
		this.hotarea = hotarea;
	}
	public String getHotarea() {
		return hotarea;
	}
}
