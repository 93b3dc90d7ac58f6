/*
 * An immutable record of one user interaction, filled from a UserActionBuilder and rendered as
 * text by toString for the tracker's report.
 */
package com.ixreza.useraction;

/**
 * 对用户行为进行封装，用来记录用户行为。<br/>
 */
public final class UserAction {

	private String name; // 名字
	private String event; // 控件ID的十六进制形式
	private String id; // 控件的tag
	private String target; // 用户事件发生的目标
	private long delay; // 延迟时间

	private long timestamp; // 时间，微秒
	private long duration; // 持续时间
	
	UserAction(UserActionBuilder b){
		this.name = b.name;
		this.event = b.event;
		this.id = b.id;
		this.target = b.target;
		this.delay = b.delay;
		this.timestamp = b.timestamp;
		this.duration = b.duration;
	}

	
	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getDuration() {
		return duration;
	}

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(name);
		boolean hasTarget = false;
		if (target != null){
			sb.append("(");
			hasTarget = true;
			sb.append(target);
			sb.append(",");
		}
		if (event != null){
			sb.append(event);
		}
		if (id != null){
			sb.append("#");
			sb.append(id);
		}
		if (hasTarget){
			sb.append(")");
		}
		sb.append("(");
		sb.append(delay);
		sb.append(")");
		return sb.toString();
	}
}
