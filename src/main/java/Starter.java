/*
 * Reads the ELAN annotation file given with -f and checks, for each agent's action tier "Agent i -
 * Aktion", that every annotation is at least one second long, names a known action and location,
 * and changes location only by a moving action to a neighbouring place. From the same pass it
 * builds a matching "Agent i - Ort" location tier, a per-second plan entry for each agent and the
 * number of seconds each annotation covers. After all agents are read, it writes the optional plan
 * (-p), updated ELAN file (-o) and durations (-d) files and reports the error count on stderr.
 */
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** read Elan file, automatically create location tier, and report errors
 */
public class Starter {
	/**
	 * The first dash-separated part of every annotation must be in this set.
	 */
	private static final Set<String> ACTIONS = new HashSet<String>(Arrays.asList(new String[]{"climbing", "walking", "print", "conversation",
			"meeting", "working", "closeDoor", "openDoorForward", "openDoorBackward", "posterWatching", "makeCoffee", "getWater", "checkCoffee" }));
	/**
	 * Actions whose plan entry carries no location; getPlanEntry tests this after renaming
	 * climbing and posterWatching.
	 */
	private static final Set<String> ACTIONS0P = new HashSet<String>(Arrays.asList(new String[] {"climbing", "makeCoffee", "print", "closeDoor", "openDoorForward", "openDoorBackward", "getWater", "checkCoffee" }));
	/**
	 * Actions whose plan entry carries only the starting location, not the destination.
	 */
	private static final Set<String> ACTIONS1P = new HashSet<String>(Arrays.asList(new String[] {"climbing", "print", "conversation", "meeting", "working", "closeDoor", "openDoorForward", "openDoorBackward", "posterWatching", "getWater", "checkCoffee" }));
	/**
	 * The last dash-separated part of every annotation must be in this set; it is also the
	 * location written to the new tier.
	 */
	private static final Set<String> LOCATIONS = new HashSet<String>(Arrays.asList(new String[]{"corr1", "corr2", "corr3", "corr4", "corr5", "room214a", "room207", "stairs", "room208", "room218", "room205", "room211", "room210", "WC" }));
	/**
	 * Only these actions may move an agent from one location to another.
	 */
	private static final Set<String> LOC_ACTION = new HashSet<String>(Arrays.asList(new String[]{"walking", "closeDoor", "openDoorForward", "climbing" }));
	/**
	 * Each reachable set holds the location itself plus its direct neighbours, and every neighbour
	 * pair is listed in both directions, e.g. corr1 and room207.
	 */
	private static final Set<String> REACHABLE_CORR1 = new HashSet<String>(Arrays.asList(new String[] {"corr1", "corr2", "room207", "room210", "room211"}));
	private static final Set<String> REACHABLE_CORR2 = new HashSet<String>(Arrays.asList(new String[] {"corr2", "corr1", "corr3", "room205"}));
	private static final Set<String> REACHABLE_CORR3 = new HashSet<String>(Arrays.asList(new String[] {"corr3", "corr2", "corr4", "stairs", "WC"}));
	private static final Set<String> REACHABLE_CORR4 = new HashSet<String>(Arrays.asList(new String[] {"corr4", "corr3", "corr5", "room214a"}));
	private static final Set<String> REACHABLE_CORR5 = new HashSet<String>(Arrays.asList(new String[] {"corr5", "corr4", "room218"}));
	private static final Set<String> REACHABLE_ROOM207 = new HashSet<String>(Arrays.asList(new String[] {"room207", "corr1", "room208"}));
	private static final Set<String> REACHABLE_ROOM208 = new HashSet<String>(Arrays.asList(new String[] {"room208", "room207"}));
	private static final Set<String> REACHABLE_ROOM210 = new HashSet<String>(Arrays.asList(new String[] {"room210", "corr1"}));
	private static final Set<String> REACHABLE_ROOM211 = new HashSet<String>(Arrays.asList(new String[] {"room211", "corr1"}));
	private static final Set<String> REACHABLE_ROOM205 = new HashSet<String>(Arrays.asList(new String[] {"room205", "corr2"}));
	private static final Set<String> REACHABLE_ROOM214A = new HashSet<String>(Arrays.asList(new String[] {"room214a", "corr4"}));
	private static final Set<String> REACHABLE_STAIRS = new HashSet<String>(Arrays.asList(new String[] {"stairs", "corr3"}));
	private static final Set<String> REACHABLE_ROOM218 = new HashSet<String>(Arrays.asList(new String[] {"room218", "corr5"}));
	private static final Set<String> REACHABLE_WC = new HashSet<String>(Arrays.asList(new String[] {"WC", "corr3"}));
	/**
	 * Holds an entry for each of the fourteen locations, so a location that passed the LOCATIONS
	 * check always has a neighbour set.
	 */
	private static final HashMap<String,Set<String> > ISREACHABLE = new HashMap<String,Set<String> >() {{
		put("corr1", REACHABLE_CORR1);
		put("corr2", REACHABLE_CORR2);
		put("corr3", REACHABLE_CORR3);
		put("corr4", REACHABLE_CORR4);
		put("corr5", REACHABLE_CORR5);
		put("room205", REACHABLE_ROOM205);
		put("room207", REACHABLE_ROOM207);
		put("room208", REACHABLE_ROOM208);
		put("room210", REACHABLE_ROOM210);
		put("room211", REACHABLE_ROOM211);
		put("room214a", REACHABLE_ROOM214A);
		put("room218", REACHABLE_ROOM218);
		put("WC", REACHABLE_WC);
		put("stairs", REACHABLE_STAIRS);
	}};
	/** compile the annotation file and validate the syntax */
	public static void main(String[] args) throws Exception {
		String inFilename = null; 
		String outFilename = null;  
		FileWriter planWriter = null;  
		// Number of seconds covered by the longest agent timeline; it sets how many rows the plan
		// file gets.
		long maxAgentTime = 0;  
		FileWriter durWriter = null; 
		// Highest agent number that has an action tier; it sets how many agents each plan row
		// visits.
		int maxAgentI = 0; 
		// Maps "action location agent" to the number of whole seconds each matching annotation
		// covered.
		HashMap<String,ArrayList<Integer> > durations = new HashMap<String,ArrayList<Integer> >(); 
		// Maps each agent to its plan entries, keyed by second.
		HashMap<String,HashMap<Integer,String> > annotation = new HashMap<String,HashMap<Integer,String> >(); 
		// Each flag takes the next argument as its value; a flag given last makes args[i+1] throw,
		// and unknown arguments are ignored.
		for (int i=0; i<args.length; i++) { 
			if (args[i].equals("-f")) { inFilename = args[i+1]; i++; } 
			else if (args[i].equals("-o")) { outFilename = args[i+1]; i++; } 
			else if (args[i].equals("-p")) { planWriter = new FileWriter(args[i+1]); i++; } 
			else if (args[i].equals("-d")) { durWriter = new FileWriter(args[i+1]); i++; } 
		}
		if (null==inFilename) { throw new Exception("missing filename"); }
		int errors = 0; 
		FileInputStream reader = new FileInputStream(inFilename); 
		ElanFile file = new ElanFile(reader, Charset.defaultCharset());
		reader.close();
		List<ElanFile.ElanTier> tiers = file.getTiers(); 
		// The tier count is taken before location tiers are added, so it bounds how many agent
		// numbers are tried.
		int agentcount = tiers.size(); 
		for (int i=1; i<=agentcount; i++) {
			String tiername = "Agent "+i+" - Aktion"; 
			String Agent = "agent"+i; 
			long agentTime = 0; 
			ElanFile.ElanTier actionElanTier = file.getTierByID(tiername);
			annotation.put(Agent, new HashMap<Integer,String>()); 
			// Agents are numbered without gaps: if agent 2 has no action tier, agent 3 and later
			// are never read.
			if (null==actionElanTier) break;
			maxAgentI = Math.max(maxAgentI,i); 
			ElanFile.ElanTier locationElanTier = new ElanFile.ElanTier("Agent "+i+" - Ort"); 
			List<ElanFile.ElanAnnotation> anns = actionElanTier.getAnnotations(); 
			// Forces the first annotation to start at 0, because the second-step loop starts at
			// agentTime 0. A tier with no annotations is left as it is.
			if (!anns.isEmpty() && 0!=anns.get(0).getStartTime()) {
				anns.get(0).setStartTime(0L); 
			}
			String lastLocation = "", Action;
			for (ElanFile.ElanAnnotation ann: anns) {
				// For example "walking-corr1-corr2" gives action walking and location corr2;
				// middle parts are not used. A value without a dash yields one part, used as both
				// action and location.
				String[] parts = ann.getValue().split("-");
				long duration = ann.getEndTime()-ann.getStartTime();
				// Times are in milliseconds, so anything under one second cannot fill a whole
				// step; the error is counted but the annotation is still processed.
				if (duration<1000) { 
					System.err.println("Error:"+(agentTime/1000)+" The annotation "+ann.getValue()+" in tier "+tiername+" is to short (" + duration + ")");
					errors++; 
				}
				if (2> parts.length) { 
					System.err.println("Error:"+(agentTime/1000)+" The annotation "+ann.getValue()+" in tier "+tiername+" has only "+parts.length+" parts"); errors++; 
				}
				Action = parts[0];
				if (!ACTIONS.contains(Action)) { 
					System.err.println("Error:"+(agentTime/1000)+" Action "+Action+" is not allowed"); 
					errors++; 
				}
				String location = parts[parts.length-1]; 
				if (!LOCATIONS.contains(location)) { 
					System.err.println("Error:"+(agentTime/1000)+" Location "+location+" is not allowed"); 
					errors++; 
				}
				// An agent's first annotation has no earlier location and starts where it is.
				String fromLocation = lastLocation.isEmpty() ? location : lastLocation;
				// The first annotation of an agent never takes this check's error paths, since
				// lastLocation is still empty.
				if (!location.equals(lastLocation)) {
					if (!lastLocation.isEmpty()) {
						if (!LOC_ACTION.contains(Action)) {
							System.err.println("Error:"+(agentTime/1000)+" Action "+Action+" cannot change location from "+lastLocation+" to "+location); 
							errors++; 
						}
						// an unknown previous location has already been reported above
						else if (ISREACHABLE.containsKey(lastLocation) && !ISREACHABLE.get(lastLocation).contains(location)) {
							System.err.println("Error:"+(agentTime/1000)+" Location "+location+" is not reachable from "+lastLocation); 
							errors++;
						}
					}
					// Updated even after a reported error, so the next annotation is checked from
					// the new location.
					lastLocation = location; 
				}
				String durkey = Action+" "+location + " " + Agent ; 
				if (!durations.containsKey(durkey)) {
					durations.put(durkey, new ArrayList<Integer>()); 
				}
				// A gap before the annotation is passed over in whole seconds.
				while (agentTime < ann.getStartTime()) agentTime += 1000;
				long agentTimeBefore = agentTime;
				int dur = 0;
				// Steps through the annotation in whole seconds from where the previous
				// annotation's steps stopped. For example, start 0 and end 2500 give entries for
				// seconds 0, 1 and 2, leaving agentTime at 3000.
				while ((agentTime >= ann.getStartTime()) && (agentTime < ann.getEndTime())) {
					// Only the first second of an annotation gets the "new" marker; fromLocation
					// keeps the previous location so a move shows both ends.
					annotation.get(Agent).put((int)(agentTime/1000), getPlanEntry(0==dur, Agent, Action, fromLocation, location)); 
					System.out.println(agentTime/1000 + " " +Action+" "+Agent+" "+location); 
					agentTime += 1000; 
					dur++;
				}
				durations.get(durkey).add(dur); 
				// Happens when no whole second falls inside the annotation, e.g. 2100 to 2900
				// after agentTime has reached 3000; a zero is still added to the durations.
				if (agentTimeBefore == agentTime) { System.err.println("Skipping annotation "+ann.getValue() + " in tier "+ tiername + " with duration " + duration); }
				// The location tier keeps the annotation's own times, not the whole-second steps.
				locationElanTier.addAnnotation(new ElanFile.ElanAnnotation(location, ann.getStartTime(), ann.getEndTime()));
				// In the 0 to 2500 example agentTime ends at 3000, giving 3, so plan rows 0 to 2
				// are written.
				maxAgentTime = Math.max(maxAgentTime,(agentTime/1000));
			}
			// add the new location tier to the file 
			file.addTier(locationElanTier); 
		}
		if (null != planWriter) {
			BufferedWriter b = new BufferedWriter(planWriter); 
			// Each row holds the second followed by every agent's entry in agent order; an agent
			// with no entry for that second adds nothing, and entries start with commas that
			// separate them.
			for (int i=0; i<maxAgentTime; i++) {
				b.write(""+i+" "); 
				for (int agentI=0; agentI<maxAgentI; agentI++) {
					HashMap<Integer,String> hm = annotation.get("agent"+(agentI+1)); 
					if (null != hm && null != hm.get(i))  {
						b.write(hm.get(i));
					}
				}
				b.write("\n"); 
			}
			b.close(); 
		}
		if (null != outFilename) {
			file.write(new FileOutputStream(outFilename)); 
		}
		// Errors are only reported; every requested output has already been written or is still
		// written below.
		if (0 != errors) {
			System.err.println("Found "+errors+" errors while processing annotation file."); 
		}
		if (null != durWriter) {
			BufferedWriter writer = new BufferedWriter(durWriter); 
			// Keys come out in HashMap order, which is not sorted.
			for (String key: durations.keySet()) {
				for (Integer dur: durations.get(key)) {
					writer.write(key+" "+dur + "\n"); 
				}
			}
			writer.close(); 
		}
	}
	
	/** format a plan entry string 
	 * @param isnew whether the entry starts a new action
	 * @param Agent the main actor
	 * @param Action the main action to be performed
	 * @param Location1 the location where the action happens
	 * @param Location2 the new location to change to
	 * @return the formatted plan entry 
	 */
	private static String getPlanEntry(Boolean isnew, String Agent, String Action, String Location1, String Location2) {
		StringBuilder sb = new StringBuilder(); 
		// A starting second is marked ",*," and a continuing one ",,". For example new, agent1,
		// walking, corr1, corr2 gives ",*,(walking-agent1-corr1-corr2)".
		sb.append(isnew.booleanValue()?",*,":",,");
		sb.append("("); 
		// For climbing, clearing Location1 drops both locations, e.g.
		// ",*,(climbingStairs-agent1)".
		if (Action.equals("climbing")) { Action = "climbingStairs"; Location1 = null; }
		if (Action.equals("posterWatching")) { Action = "watchingPoster"; Location1 = null; }
		sb.append(Action).append("-").append(Agent);
		if (null != Location1 && !Location1.isEmpty() && !ACTIONS0P.contains(Action)) { 
			sb.append("-").append(Location1);
			// The destination is only added after the starting location, so an action without a
			// starting location never shows a destination.
			if (null != Location2 && !Location2.isEmpty() && !ACTIONS1P.contains(Action)) sb.append("-").append(Location2); 
		}
		sb.append(")");
		return sb.toString(); 
	}
}
