/*
 * Shape of one paged book response: a header with a version, message, total count and page index,
 * plus the list of books as DownloadModel entries.
 */
package com.cloud.sea.ddtandroid.data;

import java.util.Date;
import java.util.List;

public class BookJsonBean {

	public ResponseHeader head;
	/**
	 * The list stays null unless something assigns it.
	 */
	public List<DownloadModel> books;

	public static class ResponseHeader {

		public long ver = 0;
		public String msg = "";
		public int total = 0;
		public int pgindex = 1;
		public boolean showmsg=false;
	}

	/**
	 * Nothing in this file uses this record type; the books list holds DownloadModel entries
	 * instead.
	 */
	public static class BookInfo {
		public String pica="";
		public String book_guid="";
		public String downloadurl="";
		public String prodname="";
		public String info="";
		public String title="";
		public String stage="";
		public String psn="";
		public String author="";
		public Date publishtime;
		public Date addtime;
		public int pid=0;
		public int cid=0;
		public int typeid=1;
		public int coin=100;
	}
}
