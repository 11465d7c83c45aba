/*
 * Holds one user-defined script hook: its name, the event and moment strings that pick when it
 * runs, the script text, an enabled flag, extra script library names and free-form attribute JSON.
 * Lists of triggers are stored as a Gson JSON array, which fromJson and toJson convert in both
 * directions. isAction and isCommon classify a trigger by comparing its event string with
 * TriggerEvents constant names.
 */
package com.ixvara.droidbase.triggers;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Trigger  implements Serializable {
	private String name;
	private String event;
	private String moment;
	private String script;
	/**
	 * New triggers start enabled. Gson builds instances through the implicit no-argument
	 * constructor, so a JSON object without this key also keeps true.
	 */
	private boolean enabled = true;
	private ArrayList<String> jsLibs = new ArrayList<>();
	private String attrJson;

	private String icon;
	private String filter;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getMoment() {
		return moment;
	}

	public void setMoment(String moment) {
		this.moment = moment;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public ArrayList<String> getJsLibs() {
		return jsLibs;
	}

	public void setJsLibs(ArrayList<String> jsLibs) {
		this.jsLibs = jsLibs;
	}

	public static List<Trigger> fromJson(String json){
		// Empty input gives a new mutable ArrayList, while parsed input gives the fixed-size list
		// from Arrays.asList, so callers can add to the first but not the second.
		return CommonUtils.isEmpty(json) ? new ArrayList<Trigger>() :
				Arrays.asList(new Gson().fromJson(json, Trigger[].class));
	}

	public static String toJson(List<Trigger> triggers){
		// An empty list serializes to null rather than "[]".
		return triggers.size() > 0 ?  new Gson().toJson(triggers) : null;
	}

	public String getAttrJson() {
		return attrJson;
	}

	public Trigger setAttrJson(String attrJson) {
		this.attrJson = attrJson;
		return this;
	}

	public boolean isAction(){
		return TriggerEvents.ACTION.name().equals(event);
	}

	public boolean isCommon(){
		return TriggerEvents.COMMON.name().equals(event);
	}

	public String getIcon() {
		return icon;
	}

	public Trigger setIcon(String icon) {
		this.icon = icon;
		return this;
	}

	public String getFilter() {
		return filter;
	}

	public Trigger setFilter(String filter) {
		this.filter = filter;
		return this;
	}
}
