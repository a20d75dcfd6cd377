/*
 * Keeps game statistics in static state. The first part is a 25-slot cube table: column 0 holds
 * the saved totals and column 1 holds the current round's values. The second part is a 56-entry
 * achievement array with a snapshot taken for each round. load builds a fresh table and fills it
 * from the "dicestats" record, initState(1) clears the round column and takes the snapshot, and
 * recordCube feeds round values in. endRound then folds the round into the totals, restores the
 * snapshot when the round is discarded, and saves when it is kept. Slots 0–14 accumulate sums,
 * 15–21 keep a positive maximum, and 22–24 keep a non-negative minimum seeded at 99999.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * All state is static, so every caller shares one cube table, one achievement array and one
 * snapshot.
 */
public final class CubeStats
{
	/**
	 * Indexed [slot][column] with 25 slots. Only initState(2), which load calls, allocates it, so
	 * initState(0 or 1), recordCube and endRound all need load or initState(2) to have run first.
	 */
	static int[][] cubes;	// 0: total, 1: new 
	/**
	 * load sizes this to 56. save writes exactly 56 entries and load reads 56 back, while the
	 * other loops here follow achievements.length.
	 */
	static int[] achievements;
	/**
	 * Snapshot taken by initState(1), which endRound copies back over achievements when a round's
	 * results are discarded.
	 */
	static int[] achievementsBackup;
	static String label;
	static int count;
    
    /**
     * flagTotal picks what to reset. 2 allocates a new zeroed table, 0 clears only the saved
     * totals, and 1 clears only the round values and snapshots achievements. Any other value
     * resets nothing. Each reset sets slots 22–24 of the cleared column to 99999, so the first
     * non-negative value recorded there is no larger and replaces it.
     */
    public static void initState(int flagTotal, boolean autoSave)
    {
      if (flagTotal == 2)
      {
      	// fresh table, lowest-value slots start at max value
		      cubes = new int[25][2];
		      cubes[22][1] = 99999;
		      cubes[23][1] = 99999;
		      cubes[24][1] = 99999;
		      cubes[22][0] = 99999;
		      cubes[23][0] = 99999;
		      cubes[24][0] = 99999;
      }
      else
        if (flagTotal == 0)
        {
	      // reset totals (0) for all cubes
		      for (int i = 0; i < 25; i++)
		      	cubes[i][0] = 0;
	      // lowest-value slots start at max value
		      cubes[22][0] = 99999;
		      cubes[23][0] = 99999;
		      cubes[24][0] = 99999;
		}
        else
        	if (flagTotal == 1)
        	{
		      // reset new values (1) for all cubes
		      for (int i = 0; i < 25; i++)
		      	cubes[i][1] = 0;
		      // lowest-value slots start at max value
		          cubes[22][1] = 99999;
		          cubes[23][1] = 99999;
		          cubes[24][1] = 99999;
		      
		      // keep a copy of the achievements to restore at round end
		      achievementsBackup = new int[achievements.length];
		      for (int i = 0; i < achievements.length; i++)
		      {
		      	achievementsBackup[i] = achievements[i];
		      }
		      
			}
        
        // The save comes after the reset, so autoSave with flag 0 writes zeroed totals, with 99999
        // in slots 22–24, to the record.
        if (autoSave)
			save();
    }

    /**
     * The record is 25 + 56 + 1 = 82 big-endian ints, 328 bytes. load reads them in the same
     * order, so any change to the layout here must be mirrored there.
     */
    public static void save()
    {
		// record layout: 25 cube totals, 56 achievements, dialog flags
	if (Platform.loadMenu().getState() == 4)
		return;
	
	// Like the menu-state check above, this returns before anything is written, so the stored
	// record keeps its previous contents and the caller gets no signal.
	if(FontHolder.saveDisabled)
    	return;
    
      ByteArrayOutputStream baout = new ByteArrayOutputStream();
      DataOutputStream dataout = new DataOutputStream(baout);
      try
      {
       // print cube total values
       for (int i = 0; i < 25; i++)
       {
       	// Only column 0 is persisted. Round values that endRound has not merged yet are never
       	// stored.
       	dataout.writeInt(cubes[i][0]);
       }
       // print achievements
       for (int i = 0; i < 56; i++)
       {
       	// Writes indexes 0–55 whatever achievements.length is, so the array must hold at least 56
       	// entries.
       	dataout.writeInt(achievements[i]);
       }
       
      dataout.writeInt(Dialog.flags);
      
      dataout.close();
      
      // Taken after close, which flushes the data stream into baout.
      byte[] state = baout.toByteArray();
      
      Platform.writeRecord("dicestats", state, 0);
      }
      catch (IOException e) {
       // Just don't save and it won't crash.
      }
     }
    
    /**
     * Returns true only when a stored record was read through to the end. Otherwise the defaults
     * from initState(2) and a zeroed 56-entry achievements array stay in place.
     */
    public static boolean load()
    {
    	// Runs first so that cubes exists and its minimum slots are seeded even when no record is
    	// found.
    	CubeStats.initState(2, false);
    	achievements = new int[56];
      byte[] state = Platform.readRecord("dicestats");
      
      if (state != null)
      {
       // A record shorter than 328 bytes makes readInt throw. The catch swallows it, the values
       // read before that point stay loaded, and the method falls through to return false.
       try {
        ByteArrayInputStream bain = new ByteArrayInputStream(state);
        DataInputStream datain = new DataInputStream(bain);
        // Only totals are read, in the order save wrote them. Column 1 keeps the values
        // initState(2) gave it.
        for (int i = 0; i < 25; i++)
        {
        	cubes[i][0] = datain.readInt();
        }
        for (int i = 0; i < 56; i++)
        {
        	achievements[i] = datain.readInt();
        }
        
        Dialog.flags = datain.readInt();
        
        return true;
       } catch (Exception e) {}
      }
		return false;
    }
	
	/**
	 * Merges the round column into the totals using the same per-slot rule recordCube applies
	 * within a round. Examples: slot 3 with total 40 and new 15 becomes 55, slot 18 with total 7
	 * and new 9 becomes 9, and slot 23 with total 99999 and new 12 becomes 12. The round column is
	 * not cleared here; initState(1) does that before the next round.
	 */
	public static void endRound(boolean updateResultInfo)
	{
		for (int i = 0; i < 25; i++)
		{
			if (i < 15)
			{
				// sum: add new value to total value
				cubes[i][0] += cubes[i][1];
			}
			else
				if (i < 22)
				{
					// new must be positive, so a round that recorded nothing (0) leaves the kept
					// maximum alone.
					if (cubes[i][1] >= cubes[i][0] && cubes[i][1] > 0)
						cubes[i][0] = cubes[i][1];
				}
				else // (i => 22)
				{
					// A round slot still at its 99999 seed passes this test only when the total is
					// also 99999, so an unplayed round never overwrites a real minimum.
					if (cubes[i][1] <= cubes[i][0] && cubes[i][1] >= 0)
						cubes[i][0] = cubes[i][1];
				}
		}
		
		// The condition makes the loop run zero times when results are kept. The copy relies on
		// achievementsBackup, taken by initState(1), being at least as long as achievements.
		for(int i = 0; i < achievements.length && !updateResultInfo; i++)
		{
			// A round whose results are not kept gets back the achievements of the copy taken by
			// initState(1); a kept round keeps the progress that it made.
			achievements[i] = achievementsBackup[i];
		}
	
		// Totals are merged in memory either way, but for a discarded round they reach the record
		// only at some later save.
		if(updateResultInfo)
			save();
	}
	
	/**
	 * Applies one observation to the round column: slots 0–14 add the value, 15–21 keep the
	 * largest positive value, and 22 and above keep the smallest non-negative one. Example: slot
	 * 22, seeded at 99999, takes 30, then ignores 45, then takes 18.
	 */
	public static void recordCube(int cubeSerial, int value)
	{
		// While this flag is set, nothing is recorded and no refresh happens.
		if (Flags.isSet(16777216)) 
			return;
		
		if (cubeSerial < 15)
		{
			cubes[cubeSerial][1] += value;
		}
		else
			if (cubeSerial < 22)
			{
				if (value >= cubes[cubeSerial][1] && value > 0)
					cubes[cubeSerial][1] = value;
			}
			else
				if (value <= cubes[cubeSerial][1] && value >= 0)
					cubes[cubeSerial][1] = value;
		// Runs for every call that gets past the flag check, whether or not the value changed the
		// column.
		FontHolder.refresh(true);
	}
    
    /**
     * Reports the combined value without changing state, matching what endRound would store for
     * values recordCube accepts. Slot 5 with total 100 and new 20 gives 120, slot 16 with 7 and 9
     * gives 9, and slot 24 with 99999 and 12 gives 12.
     */
    public static int getCubeValue(int cubeSerial)
    {
		if (cubeSerial < 15)
			return (cubes[cubeSerial][0] + cubes[cubeSerial][1]);
		else
			if (cubeSerial < 22)
				return (Math.max(cubes[cubeSerial][0], cubes[cubeSerial][1]));
			else
				return (Math.min(cubes[cubeSerial][0], cubes[cubeSerial][1]));
	}
	
	/**
	 * Although the loop walks all 25 slots, only slots 0–8 are printed; the names of all 56
	 * achievements follow.
	 */
	public static void printStats()
	{
		for (int i = 0; i < 25; i++)
		{
			if (i <= 8)
				System.out.println("Cube Color " + (i+1) + " total: " + cubes[i][0] + " new: " + cubes[i][1]);
		}
		for (int i = 0; i < 56; i++)
		{
			System.out.println("Achievement " + (i+1) + " = " + CubeStats.getAchievementName(i));
		}
	}
	
	/**
	 * Maps each index 0–55 to a fixed string id. The ids do not follow index order, so a new
	 * achievement needs its own branch here and in getAchievementDescription. Any other index,
	 * negative ones included, returns the warning text.
	 */
	public static String getAchievementName(int  achievementSerial)
	{
		String retValue = "";
		
		if (achievementSerial == 0) retValue = Platform.getString(176);
		else if (achievementSerial == 1) retValue = Platform.getString(177);
		else if (achievementSerial == 2) retValue = Platform.getString(178);
		else if (achievementSerial == 3) retValue = Platform.getString(179);
		else if (achievementSerial == 4) retValue = Platform.getString(172);
		else if (achievementSerial == 5) retValue = Platform.getString(173);
		else if (achievementSerial == 6) retValue = Platform.getString(174);
		else if (achievementSerial == 7) retValue = Platform.getString(175);
		else if (achievementSerial == 8) retValue = Platform.getString(169);
		else if (achievementSerial == 9) retValue = Platform.getString(170);
		else if (achievementSerial == 10) retValue = Platform.getString(171);
		else if (achievementSerial == 11) retValue = Platform.getString(160);
		else if (achievementSerial == 12) retValue = Platform.getString(161);
		else if (achievementSerial == 13) retValue = Platform.getString(162);
		else if (achievementSerial == 14) retValue = Platform.getString(163);
		else if (achievementSerial == 15) retValue = Platform.getString(164);
		else if (achievementSerial == 16) retValue = Platform.getString(165);
		else if (achievementSerial == 17) retValue = Platform.getString(166);
		else if (achievementSerial == 18) retValue = Platform.getString(167);
		else if (achievementSerial == 19) retValue = Platform.getString(168);
		else if (achievementSerial == 20) retValue = Platform.getString(156);
		else if (achievementSerial == 21) retValue = Platform.getString(157);
		else if (achievementSerial == 22) retValue = Platform.getString(158);
		else if (achievementSerial == 23) retValue = Platform.getString(159);
		else if (achievementSerial == 24) retValue = Platform.getString(152);
		else if (achievementSerial == 25) retValue = Platform.getString(153);
		else if (achievementSerial == 26) retValue = Platform.getString(154);
		else if (achievementSerial == 27) retValue = Platform.getString(155);
		else if (achievementSerial == 28) retValue = Platform.getString(124);
		else if (achievementSerial == 29) retValue = Platform.getString(125);
		else if (achievementSerial == 30) retValue = Platform.getString(126);
		else if (achievementSerial == 31) retValue = Platform.getString(127);
		else if (achievementSerial == 32) retValue = Platform.getString(128);
		else if (achievementSerial == 33) retValue = Platform.getString(129);
		else if (achievementSerial == 34) retValue = Platform.getString(130);
		else if (achievementSerial == 35) retValue = Platform.getString(131);
		else if (achievementSerial == 36) retValue = Platform.getString(132);
		else if (achievementSerial == 37) retValue = Platform.getString(136);
		else if (achievementSerial == 38) retValue = Platform.getString(137);
		else if (achievementSerial == 39) retValue = Platform.getString(138);
		else if (achievementSerial == 40) retValue = Platform.getString(133);
		else if (achievementSerial == 41) retValue = Platform.getString(134);
		else if (achievementSerial == 42) retValue = Platform.getString(135);
		else if (achievementSerial == 43) retValue = Platform.getString(139);
		else if (achievementSerial == 44) retValue = Platform.getString(140);
		else if (achievementSerial == 45) retValue = Platform.getString(141);
		else if (achievementSerial == 46) retValue = Platform.getString(150);
		else if (achievementSerial == 47) retValue = Platform.getString(151);
    	else if (achievementSerial == 48) retValue = Platform.getString(148);
    	else if (achievementSerial == 49) retValue = Platform.getString(149);
    	else if (achievementSerial == 50) retValue = Platform.getString(145);
    	else if (achievementSerial == 51) retValue = Platform.getString(146);
    	else if (achievementSerial == 52) retValue = Platform.getString(147);
    	else if (achievementSerial == 53) retValue = Platform.getString(142);
    	else if (achievementSerial == 54) retValue = Platform.getString(143);
    	else if (achievementSerial == 55) retValue = Platform.getString(144);
		else retValue = "WARNING: Can not find proper name for achievement";
		return retValue;
	}
	
	/**
	 * Covers the same index range as getAchievementName, and each branch fills the string's
	 * placeholder with that achievement's threshold. For example, index 9 formats string 226 with
	 * "120". Out-of-range indexes return the same warning text as the name lookup.
	 */
	public static String getAchievementDescription(int  achievementSerial)
	{
		String retValue = "";
		
		if (achievementSerial == 0) retValue = Platform.format(Platform.getString(232), new String[] {"5000"});
		else if (achievementSerial == 1) retValue = Platform.format(Platform.getString(233), new String[] {"10000"});
		else if (achievementSerial == 2) retValue = Platform.format(Platform.getString(234), new String[] {"25000"});
		else if (achievementSerial == 3) retValue = Platform.format(Platform.getString(235), new String[] {"50000"});
		else if (achievementSerial == 4) retValue = Platform.format(Platform.getString(228), new String[] {"10000"});
		else if (achievementSerial == 5) retValue = Platform.format(Platform.getString(229), new String[] {"25000"});
		else if (achievementSerial == 6) retValue = Platform.format(Platform.getString(230), new String[] {"40000"});
		else if (achievementSerial == 7) retValue = Platform.format(Platform.getString(231), new String[] {"80000"});
		else if (achievementSerial == 8) retValue = Platform.format(Platform.getString(225), new String[] {"30"});
		else if (achievementSerial == 9) retValue = Platform.format(Platform.getString(226), new String[] {"120"});
		else if (achievementSerial == 10) retValue = Platform.format(Platform.getString(227), new String[] {"500"});
		else if (achievementSerial == 11) retValue = Platform.format(Platform.getString(216), new String[] {"5"});
		else if (achievementSerial == 12) retValue = Platform.format(Platform.getString(217), new String[] {"25"});
		else if (achievementSerial == 13) retValue = Platform.format(Platform.getString(218), new String[] {"100"});
		else if (achievementSerial == 14) retValue = Platform.format(Platform.getString(219), new String[] {"5"});
		else if (achievementSerial == 15) retValue = Platform.format(Platform.getString(220), new String[] {"25"});
		else if (achievementSerial == 16) retValue = Platform.format(Platform.getString(221), new String[] {"100"});
		else if (achievementSerial == 17) retValue = Platform.format(Platform.getString(222), new String[] {"5"});
		else if (achievementSerial == 18) retValue = Platform.format(Platform.getString(223), new String[] {"25"});
		else if (achievementSerial == 19) retValue = Platform.format(Platform.getString(224), new String[] {"100"});
		else if (achievementSerial == 20) retValue = Platform.format(Platform.getString(212), new String[] {"3"});
		else if (achievementSerial == 21) retValue = Platform.format(Platform.getString(213), new String[] {"1"});
		else if (achievementSerial == 22) retValue = Platform.format(Platform.getString(214), new String[] {"1"});
		else if (achievementSerial == 23) retValue = Platform.format(Platform.getString(215), new String[] {"1"});
		else if (achievementSerial == 24) retValue = Platform.format(Platform.getString(208), new String[] {"50"});
		else if (achievementSerial == 25) retValue = Platform.format(Platform.getString(209), new String[] {"100"});
		else if (achievementSerial == 26) retValue = Platform.format(Platform.getString(210), new String[] {"200"});
		else if (achievementSerial == 27) retValue = Platform.format(Platform.getString(211), new String[] {"400"});
		else if (achievementSerial == 28) retValue = Platform.format(Platform.getString(180), new String[] {"100"});
		else if (achievementSerial == 29) retValue = Platform.format(Platform.getString(181), new String[] {"1000"});
		else if (achievementSerial == 30) retValue = Platform.format(Platform.getString(182), new String[] {"10000"});
		else if (achievementSerial == 31) retValue = Platform.format(Platform.getString(183), new String[] {"100"});
		else if (achievementSerial == 32) retValue = Platform.format(Platform.getString(184), new String[] {"1000"});
		else if (achievementSerial == 33) retValue = Platform.format(Platform.getString(185), new String[] {"10000"});
		else if (achievementSerial == 34) retValue = Platform.format(Platform.getString(186), new String[] {"100"});
		else if (achievementSerial == 35) retValue = Platform.format(Platform.getString(187), new String[] {"1000"});
		else if (achievementSerial == 36) retValue = Platform.format(Platform.getString(188), new String[] {"10000"});
		else if (achievementSerial == 37) retValue = Platform.format(Platform.getString(192), new String[] {"100"});
		else if (achievementSerial == 38) retValue = Platform.format(Platform.getString(193), new String[] {"1000"});
		else if (achievementSerial == 39) retValue = Platform.format(Platform.getString(194), new String[] {"10000"});
		else if (achievementSerial == 40) retValue = Platform.format(Platform.getString(189), new String[] {"100"});
		else if (achievementSerial == 41) retValue = Platform.format(Platform.getString(190), new String[] {"1000"});
		else if (achievementSerial == 42) retValue = Platform.format(Platform.getString(191), new String[] {"10000"});
		else if (achievementSerial == 43) retValue = Platform.format(Platform.getString(195), new String[] {"100"});
		else if (achievementSerial == 44) retValue = Platform.format(Platform.getString(196), new String[] {"1000"});
		else if (achievementSerial == 45) retValue = Platform.format(Platform.getString(197), new String[] {"10000"});
		else if (achievementSerial == 46) retValue = Platform.format(Platform.getString(206), new String[] {"500000"});
		else if (achievementSerial == 47) retValue = Platform.format(Platform.getString(207), new String[] {"2000000"});
    	else if (achievementSerial == 48) retValue = Platform.format(Platform.getString(204), new String[] {"500000"});
    	else if (achievementSerial == 49) retValue = Platform.format(Platform.getString(205), new String[] {"2000000"});
    	else if (achievementSerial == 50) retValue = Platform.format(Platform.getString(201), new String[] {"500"});
    	else if (achievementSerial == 51) retValue = Platform.format(Platform.getString(202), new String[] {"2000"});
    	else if (achievementSerial == 52) retValue = Platform.format(Platform.getString(203), new String[] {"5000"});
    	else if (achievementSerial == 53) retValue = Platform.format(Platform.getString(198), new String[] {"3"});
    	else if (achievementSerial == 54) retValue = Platform.format(Platform.getString(199), new String[] {"5"});
    	else if (achievementSerial == 55) retValue = Platform.format(Platform.getString(200), new String[] {"9"});
		else retValue = "WARNING: Can not find proper name for achievement";
		return retValue;
	}
	
	/**
	 * Returns -1 both before load has created the array and for an index outside it, so callers
	 * cannot tell these cases apart. Otherwise the stored value is returned as it is.
	 */
	public static int getAchievement(int serial)
	{
		if(achievements != null)
			if(serial >= 0 && serial < achievements.length)
				return achievements[serial];
		return -1;
	}
}
