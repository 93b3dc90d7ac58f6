/*
 * Serializable holder for one public status value, which stays -1 until something assigns it.
 */
package com.pingan.papush.push.entity;

import java.io.Serializable;

public class NoticeModel implements Serializable {
	
	public int status = -1;

}
