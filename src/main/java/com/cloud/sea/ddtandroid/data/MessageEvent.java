/*
 * Event carrying a message plus an optional type, book guid, list position (-1 when unset) and a
 * main-form flag.
 */
package com.cloud.sea.ddtandroid.data;

public class MessageEvent {
	public String message="";
	public int typeid=0;
	public String bookguid="";
	public int position=-1;
	public boolean isMainform=true;
	public MessageEvent(String message) {
		this.message=message;
	}
}
