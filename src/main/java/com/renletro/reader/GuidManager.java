/*
 * Holds one process-wide serial number for a read, created lazily as an upper-case random UUID
 * string. generateGuid replaces it, and ReaderDriver.doRead calls generateGuid at the start of
 * every read.
 */
package com.renletro.reader;

import java.util.Locale;
import java.util.UUID;

public class GuidManager {
	private static GuidManager instance;
	private String guid;
	
	private GuidManager() {
	}
	
	public static GuidManager getInstance() {
	    if (instance == null) {
	        instance = new GuidManager();
	    }
	    return instance;
	}
	
	public String getGuid() {
		if (guid == null) guid = generateGuid();
		
		System.out.println("GUID:"+guid);
		return guid;
	}
	
	public String generateGuid() {
	    guid = UUID.randomUUID().toString().toUpperCase(Locale.getDefault());
	    
		return guid;
	}
}
