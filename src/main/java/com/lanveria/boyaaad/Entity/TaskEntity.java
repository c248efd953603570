package com.lanveria.boyaaad.Entity;

/**
 * 激励任务
 */
public class TaskEntity {
	private String content;
	private String icon;
	private long id;
	private int reward_state;
	private int task_state;
	private int target_value;
	private String name;
	private String type;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getReward_state() {
		return reward_state;
	}

	public void setReward_state(int reward_state) {
		this.reward_state = reward_state;
	}

	public int getTask_state() {
		return task_state;
	}

	public void setTask_state(int task_state) {
		this.task_state = task_state;
	}

	public int getTarget_value() {
		return target_value;
	}

	public void setTarget_value(int target_value) {
		this.target_value = target_value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
