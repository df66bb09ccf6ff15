package com.talnora.android.followme;

import java.util.Calendar;

/** One show of the shell's group, read from shell.json by ShellUtils.getShow. */
public class FMShow {
	public String abbreviation;
	public String name;
	public String location;
	public String description;
	public String icon;
	public Calendar startDate;
	public Calendar endDate;
	public long size;
	public String previewCode;
	public boolean featured;
	public boolean locked;
	/** The section the show list puts it in, set by ShellUtils.sortShows. */
	public String group;

	public FMShow(String abbreviation, String name) {
		this.abbreviation = abbreviation;
		this.name = name;
	}
}
