/*
 * Collects the fields of a UserAction through chained setters and passes itself to the UserAction
 * constructor in build. Fields that are never set keep Java defaults, null or zero.
 */
package com.ixreza.useraction;

class UserActionBuilder {

	String name; // 名字
	String event; // 控件ID的十六进制形式
	String id; // 控件的tag
	String target; // 用户事件发生的目标
	long delay; // 延迟时间

	long timestamp; // 时间，微秒
	long duration; // 持续时间
	
	public UserActionBuilder(){
		
	}

	public UserActionBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public UserActionBuilder setEvent(String event) {
		this.event = event;
		return this;
	}

	public UserActionBuilder setId(String id) {
		this.id = id;
		return this;
	}

	public UserActionBuilder setTarget(String target) {
		this.target = target;
		return this;
	}

	public UserActionBuilder setDelay(long delay) {
		this.delay = delay;
		return this;
	}

	public UserActionBuilder setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public UserActionBuilder setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	/**
	 * Each call makes a new UserAction from the current values, so one builder can produce several
	 * actions.
	 */
	public UserAction build(){
		return new UserAction(this);
	}
}
