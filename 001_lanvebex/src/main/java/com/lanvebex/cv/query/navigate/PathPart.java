/*
 * Represents one step of a navigation path as an id with its matches, and grows or selects lists
 * of such paths. extendPaths appends a new step to a copy of every path, leaving the input paths
 * unchanged, and filterPaths keeps the paths whose first step has a given id.
 */
package com.lanvebex.cv.query.navigate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PathPart {
	
	final public String id;
	final public List<NavMatch> matches;
	
	private PathPart(String id, List<NavMatch> matches) {
		this.id = id;
		this.matches = matches;
	}
	
	public static List<List<PathPart>> extendPaths(
			List<List<PathPart>> paths, String id, List<NavMatch> matches) {
		final List<List<PathPart>> ret = new ArrayList<>(Math.max(1,paths.size()));
		if (paths.isEmpty()) { 
			// With no paths yet, the new step starts a single one-step path.
			ret.add(Arrays.asList(new PathPart(id, matches)));
			return ret;
		}
		for (List<PathPart> pathPart: paths) {
			//create a clone 
			final List<PathPart> clonedPathPart = new ArrayList<>(pathPart);
			clonedPathPart.add(new PathPart(id, matches));
			ret.add(clonedPathPart);
		}
		return ret;
	}
	
	public static List<List<PathPart>> filterPaths(List<List<PathPart>> paths, String id) {
		final List<List<PathPart>> ret = new ArrayList<>();
		for (List<PathPart> path : paths) {
			if ((path.get(0)).id.equals(id)) {
				ret.add(path);
			}
		}
		return ret;
	}
}
