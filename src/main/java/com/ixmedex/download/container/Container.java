/*
 * Plain data holder that ContainerReader fills from decoded JSON: an info string and an ordered
 * list of entries.
 */
package com.ixmedex.download.container;

import java.util.ArrayList;
import java.util.List;

public class Container {
	
	private String info;
	
	private List<ContainerEntry> entries;
	
	public void add(ContainerEntry e) {
		// The list exists only after the first add or a setEntries call; before that getEntries
		// returns null.
		if (entries == null) {
			entries = new ArrayList<ContainerEntry>();
		}
		entries.add(e);
	}
	
	public List<ContainerEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<ContainerEntry> entries) {
		this.entries = entries;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

}
