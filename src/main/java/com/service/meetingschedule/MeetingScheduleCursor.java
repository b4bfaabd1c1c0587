/*
 * Exposes a list of AssignmentRecord objects as a read-only cursor with 133 fixed columns; the
 * constructor lists their names, and the getters switch on their positions. Each getter takes the
 * row at the inherited position from the list and picks a record field by column index. Small
 * static helpers turn a possibly missing entry into 0, null or true. isNull decides per column
 * when a value counts as absent, and getString returns null for such columns before reading
 * anything. The column names and the switch cases in getInt, getLong, getString, getType and
 * isNull must all stay aligned by index.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;

import com.service.meetingschedule.MeetingScheduleDatabase.AssignmentRecord;
import com.service.meetingschedule.MeetingScheduleDatabase.BaseEntry;
import com.service.meetingschedule.MeetingScheduleDatabase.ScheduleItem;

import app.cursor.CursorBase;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The row every getter reads is the position field, which this class uses but never declares or
 * sets, so it comes from CursorBase together with the list handed to super.
 */
public class MeetingScheduleCursor extends CursorBase
{
	/**
	 * Holds the caller's list itself. Every read casts an element to AssignmentRecord, so the list
	 * must hold only that type or a read throws ClassCastException. The raw List type accepts any
	 * list and leaves the cast until read time.
	 */
	private List entries;
	
	/**
	 * entries is a plain assignment, so later changes to the caller's list show through this
	 * cursor. The order of the add calls fixes each column's index: the first add is index 0, and
	 * the 133rd, Student2Ministry4Assistant, is index 132.
	 */
	public MeetingScheduleCursor(List list)
	{
		super(list);
		entries = list;
		
		// The chained assignment points both the inherited columnNames field and the local alias
		// at one new list, so every add below lands in columnNames.
		List<String> columns = columnNames = new ArrayList<String>();
		columns.add("_id");
		columns.add("Year");
		columns.add("Month");
		columns.add("Day");
		// The three week columns take their names from MeetingScheduleDatabase constants and sit
		// at indices 4, 5 and 6. The getters read week.year, week.month and week.day for them.
		columns.add(MeetingScheduleDatabase.yearWeek);
		columns.add(MeetingScheduleDatabase.monthWeek);
		columns.add(MeetingScheduleDatabase.dayWeek);
		columns.add("WeekType");
		columns.add("idSpecialEvent");
		
		// From index 9 to 44 the columns come in triples of id, name and favorite. For example,
		// idChairmanLAMM is 9, its name 10 and its favorite 11. The getters map these to one
		// entry's id, name and count, and isNull treats the whole triple as absent together.
		columns.add("idChairmanLAMM");
		columns.add("ChairmanLAMMName");
		columns.add("ChairmanLAMMFavorite");
	
		columns.add("idPrayerO");
		columns.add("PrayerName_O");
		columns.add("PrayerFavorite_O");
		
		columns.add("idTreasures");		
		columns.add("TreasuresName");
		columns.add("TreasuresFavorite");
		
		columns.add("idGems");		
		columns.add("GemsName");
		columns.add("GemsFavorite");
		
		columns.add("idCounselor1");		
		columns.add("Counselor1Name");
		columns.add("Counselor1Favorite");
		
		columns.add("idCounselor2");		
		columns.add("Counselor2Name");
		columns.add("Counselor2Favorite");

		columns.add("idLiving1");		
		columns.add("Living1Name");
		columns.add("Living1Favorite");
	
		columns.add("idLiving2");		
		columns.add("Living2Name");
		columns.add("Living2Favorite");

		columns.add("idLiving3");		
		columns.add("Living3Name");
		columns.add("Living3Favorite");
		
		columns.add("idCongregationBS");		
		columns.add("CongregationBSName");
		columns.add("CongregationBSFavorite");
		
		columns.add("idReaderBS");		
		columns.add("ReaderBSName");
		columns.add("ReaderBSFavorite");	
		
		columns.add("idPrayerC");		
		columns.add("PrayerName_C");
		columns.add("PrayerFavorite_C");
		
		// Indices 45 to 57 are plain integer columns read straight from record fields, from halls
		// at 45 to SongE at 57.
		columns.add("halls");
		columns.add("livings");
		columns.add("living1Time");
		columns.add("living2Time");
		columns.add("living3Time");

		columns.add("ReaderTime");
		columns.add("Ministry1Time");
		columns.add("Ministry2Time");
		columns.add("Ministry3Time");
		columns.add("Ministry4Time");	
							
		columns.add("SongS");
		columns.add("SongM");
		columns.add("SongE");
		// Indices 58 to 63 are the six text columns read straight from string fields of the
		// record, with titleBibleReading at 58 and Notes at 63.
		columns.add("titleBibleReading");
		columns.add("titleTreasures");
		columns.add("titleLiving1");
		columns.add("titleLiving2");
		columns.add("titleLiving3");
		columns.add("Notes");		
	
		// From index 64, each student's reader part is a triple (64 to 66 here) and each ministry
		// part a group of five: id, name, favorite, assignment and assistant. Student0Ministry1
		// spans 67 to 71. Its assignment column reads the entry's details, and its assistant
		// column reads the entry's subtitle.
		columns.add("Student0ReaderId");		
		columns.add("Student0ReaderName");
		columns.add("Student0ReaderFavorite");
		
		columns.add("Student0Ministry1Id");		
		columns.add("Student0Ministry1Name");
		columns.add("Student0Ministry1Favorite");
		columns.add("Student0Ministry1Assignment");
		columns.add("Student0Ministry1Assistant");
		
		columns.add("Student0Ministry2Id");		
		columns.add("Student0Ministry2Name");
		columns.add("Student0Ministry2Favorite");
		columns.add("Student0Ministry2Assignment");
		columns.add("Student0Ministry2Assistant");
		
		columns.add("Student0Ministry3Id");		
		columns.add("Student0Ministry3Name");
		columns.add("Student0Ministry3Favorite");	
		columns.add("Student0Ministry3Assignment");
		columns.add("Student0Ministry3Assistant");
		
		columns.add("Student0Ministry4Id");		
		columns.add("Student0Ministry4Name");
		columns.add("Student0Ministry4Favorite");	
		columns.add("Student0Ministry4Assignment");
		columns.add("Student0Ministry4Assistant");
	
		// Student1 repeats Student0's layout shifted by 23 columns, so its reader id is 87 (64 +
		// 23) and its Ministry1Id is 90 (67 + 23).
		columns.add("Student1ReaderId");		
		columns.add("Student1ReaderName");
		columns.add("Student1ReaderFavorite");
		
		columns.add("Student1Ministry1Id");		
		columns.add("Student1Ministry1Name");
		columns.add("Student1Ministry1Favorite");
		columns.add("Student1Ministry1Assignment");
		columns.add("Student1Ministry1Assistant");
		
		columns.add("Student1Ministry2Id");		
		columns.add("Student1Ministry2Name");
		columns.add("Student1Ministry2Favorite");
		columns.add("Student1Ministry2Assignment");
		columns.add("Student1Ministry2Assistant");
		
		columns.add("Student1Ministry3Id");		
		columns.add("Student1Ministry3Name");
		columns.add("Student1Ministry3Favorite");	
		columns.add("Student1Ministry3Assignment");
		columns.add("Student1Ministry3Assistant");
		
		columns.add("Student1Ministry4Id");		
		columns.add("Student1Ministry4Name");
		columns.add("Student1Ministry4Favorite");	
		columns.add("Student1Ministry4Assignment");
		columns.add("Student1Ministry4Assistant");
				
		// Student2 shifts by another 23, giving reader id 110, Ministry1Id 113, and the last
		// column, Student2Ministry4Assistant, at 132.
		columns.add("Student2ReaderId");		
		columns.add("Student2ReaderName");
		columns.add("Student2ReaderFavorite");
		
		columns.add("Student2Ministry1Id");		
		columns.add("Student2Ministry1Name");
		columns.add("Student2Ministry1Favorite");
		columns.add("Student2Ministry1Assignment");
		columns.add("Student2Ministry1Assistant");
		
		columns.add("Student2Ministry2Id");		
		columns.add("Student2Ministry2Name");
		columns.add("Student2Ministry2Favorite");
		columns.add("Student2Ministry2Assignment");
		columns.add("Student2Ministry2Assistant");
		
		columns.add("Student2Ministry3Id");		
		columns.add("Student2Ministry3Name");
		columns.add("Student2Ministry3Favorite");			
		columns.add("Student2Ministry3Assignment");
		columns.add("Student2Ministry3Assistant");
		
		columns.add("Student2Ministry4Id");		
		columns.add("Student2Ministry4Name");
		columns.add("Student2Ministry4Favorite");	
		columns.add("Student2Ministry4Assignment");
		columns.add("Student2Ministry4Assistant");
	}

	/**
	 * Gives the subtitle of an entry, or null when the entry is missing. getString uses it for the
	 * assistant column of each five-column group, such as index 71.
	 */
	private static String extractItemTitle(ScheduleItem publisher)
    {
        if(publisher == null)
            return null;
        else
            return publisher.subtitle;    
    }
    
    /**
     * Returns an entry's count, or 0 when the entry is missing. It backs every favorite column
     * (11, 14, 66, 69 and so on) in getInt, getLong and getString.
     */
    private static int extractCountInt(BaseEntry counter)
    {
        if(counter == null)
            return 0;
        else
            return counter.count;
    }

	
	/**
	 * Returns an entry's id, or 0 when the entry is missing, so an empty slot reads as id 0
	 * through getInt and getLong instead of throwing.
	 */
	private static long extractLongValue(BaseEntry subject)
    {
        if(subject == null)
            return 0L;
        else
            return subject.id;    
    }
    
    /**
     * Narrows the long id to int by a cast that keeps only the low 32 bits. An id of 4294967297
     * (2^32 + 1) comes out as 1.
     */
    private static int extractIntValue(BaseEntry subject)
    {
        return (int)extractLongValue(subject);
    }

    /**
     * Returns an entry's name, or null when the entry is missing. getString uses it for every name
     * column, such as index 10 or 65.
     */
    private static String extractStringField(BaseEntry assistant)
    {
        if(assistant == null)
            return null;
        else
            return assistant.name;    
    }
    
    /**
     * Decides absence for an id, name and favorite group: true for a missing entry, otherwise
     * whatever the entry's isUnset() reports. isNull applies it to all three columns of a group,
     * so they are null or present together.
     */
    private static boolean isEmptyCounter(BaseEntry counter)
    {
        if(counter == null)
            return true;
        else
            return counter.isUnset();    
    }
    
    /**
     * A missing entry counts as null. For a present entry the result is the opposite of
     * hasSubtitle().
     */
    private static boolean isEmptyItem(ScheduleItem publisher)
    {
        if(publisher == null)
            return true;
        else
            return !publisher.hasSubtitle();    
    }
    
    /**
     * Returns an entry's details for the assignment column of a five-column group, or null when
     * the entry is missing.
     */
    private static String extractItemName(ScheduleItem publisher)
    {
        if(publisher == null)
            return null;
        else
            return publisher.details;    
    }

	
	/**
	 * Leaves the buffer untouched for every index; text values can be read only through getString.
	 */
	@Override
	public void copyStringToBuffer(int index, CharArrayBuffer buffer)
	{
	}

	/**
	 * Returns a new empty array for any index, without reading the row.
	 */
	@Override
	public byte[] getBlob(int index)
	{
		return new byte[0];
	}

	/**
	 * Returns 0 for any index, without reading the row; numeric values come out through getInt and
	 * getLong only.
	 */
	@Override
	public double getDouble(int index)
	{
		return 0;
	}

	/**
	 * Returns 0 for any index, like getDouble.
	 */
	@Override
	public float getFloat(int index)
	{
		return 0;
	}

	/**
	 * Maps a column index to an int value of the current row. Text columns (10, 13, 58 to 63 and
	 * so on) and indices outside 0 to 132 fall to the default and return 0. Most slot columns also
	 * return 0 when their entry is missing, so only isNull tells a stored 0 from an absent value.
	 */
	@Override
	public int getInt(int index)
	{
		// The row is fetched before the index is examined. An invalid position therefore fails
		// here even for indices that would only return the default 0.
		AssignmentRecord scheduleRecord = (AssignmentRecord) entries.get(position);                
        switch(index)
        {
	        case 0: // '\0'
	            // The record id is a long, and the cast keeps only its low 32 bits.
	            return (int)scheduleRecord.id;
	
	        // The default sits before the other cases, but it still catches only indices that no
	        // case names, because Java matches case labels regardless of their order.
	        default:
	            return 0;
	
	        // Without a date of its own, Year, Month and Day fall back to the week's year
	        case 1: // '\001'
	            // isNull for 1, 2 and 3 all test the same weekOther field. When case 1's check
	            // fails, the checks in cases 2 and 3 fail too and control falls through to case 4.
	            // For example, getInt(2) with weekOther null returns week.year, not week.month.
	            if(!isNull(index))
	                return scheduleRecord.weekOther.year;
	        case 2: // '\002'
	            if(!isNull(index))
	                return scheduleRecord.weekOther.month;
	        case 3: // '\003'
	            if(!isNull(index))
	                return scheduleRecord.weekOther.day;
	        case 4: // '\004'
	            // Cases 4 to 6 read the week field with no null check, so a record whose week is
	            // null throws NullPointerException here.
	            return scheduleRecord.week.year;
	
	        case 5: // '\005'
	            return scheduleRecord.week.month;
	
	        case 6: // '\006'
	            return scheduleRecord.week.day;
	
	        case 7: // '\007'
	            return scheduleRecord.weekType;
	
	        case 8: // '\b'
	            // recordId is narrowed to int the same way as the id in case 0.
	            return (int)scheduleRecord.recordId;
	
	        case 9: // '\t'
	            // Index 10, the name of this triple, is text and has no case in this switch, so
	            // getInt(10) reaches the default and returns 0.
	            return extractIntValue(scheduleRecord.slotF);
	
	        case 11: // '\013'
	            // A favorite column returns the entry's count, and a missing entry gives 0, the
	            // same as a stored count of 0.
	            return extractCountInt(scheduleRecord.slotF);
	
	        case 12: // '\f'
	            return extractIntValue(scheduleRecord.slotG);
	
	        case 14: // '\016'
	            return extractCountInt(scheduleRecord.slotG);
	
	        case 15: // '\017'
	            return extractIntValue(scheduleRecord.slotH);
	
	        case 17: // '\021'
	            return extractCountInt(scheduleRecord.slotH);
	
	        case 18: // '\022'
	            return extractIntValue(scheduleRecord.slotI);
	
	        case 20: // '\024'
	            return extractCountInt(scheduleRecord.slotI);
	
	        case 21: // '\025'
	            return extractIntValue(scheduleRecord.slotJ);
	
	        case 23: // '\027'
	            return extractCountInt(scheduleRecord.slotJ);
	
	        case 24: // '\030'
	            return extractIntValue(scheduleRecord.slotK);
	
	        case 26: // '\032'
	            return extractCountInt(scheduleRecord.slotK);
	
	        case 27: // '\033'
	            return extractIntValue(scheduleRecord.slotL);
	
	        case 29: // '\035'
	            return extractCountInt(scheduleRecord.slotL);
	
	        case 30: // '\036'
	            return extractIntValue(scheduleRecord.slotM);
	
	        case 32: // ' '
	            return extractCountInt(scheduleRecord.slotM);
	
	        case 33: // '!'
	            return extractIntValue(scheduleRecord.slotN);
	
	        case 35: // '#'
	            return extractCountInt(scheduleRecord.slotN);
	
	        case 36: // '$'
	            return extractIntValue(scheduleRecord.slotO);
	
	        case 38: // '&'
	            return extractCountInt(scheduleRecord.slotO);
	
	        case 39: // '\''
	            return extractIntValue(scheduleRecord.slotP);
	
	        case 41: // ')'
	            return extractCountInt(scheduleRecord.slotP);
	
	        case 42: // '*'
	            return extractIntValue(scheduleRecord.slotQ);
	
	        case 44: // ','
	            return extractCountInt(scheduleRecord.slotQ);
	
	        case 45: // '-'
	            // Cases 45 to 57 return record fields directly. isNull reports some of them as
	            // null when they equal 0, but this method still returns that 0.
	            return scheduleRecord.weekIndex;
	
	        case 46: // '.'
	            // hourA at 46 is the one field in this range that isNull never reports as null, so
	            // a 0 here is always treated as a real value.
	            return scheduleRecord.hourA;
	
	        case 47: // '/'
	            return scheduleRecord.hourB;
	
	        case 48: // '0'
	            return scheduleRecord.hourC;
	
	        case 49: // '1'
	            return scheduleRecord.hourD;
	
	        case 50: // '2'
	            return scheduleRecord.hourE;
	
	        case 51: // '3'
	            return scheduleRecord.hourF;
	
	        case 52: // '4'
	            return scheduleRecord.hourG;
	
	        case 53: // '5'
	            return scheduleRecord.hourH;
	
	        case 54: // '6'
	            return scheduleRecord.publisherCount;
	
	        case 55: // '7'
	            return scheduleRecord.brotherCount;
	
	        case 56: // '8'
	            return scheduleRecord.sisterCount;
	
	        case 57: // '9'
	            return scheduleRecord.pioneerCount;
	
	        case 64: // '@'
	            // From 64 on, reader triples and the id and favorite of each ministry group use
	            // the same helpers as the triples above. Their name, assignment and assistant
	            // columns (65, 68, 70, 71 and so on) are text and fall to the default.
	            return extractIntValue(scheduleRecord.firstSlot);
	
	        case 66: // 'B'
	            return extractCountInt(scheduleRecord.firstSlot);
	
	        case 67: // 'C'
	            return extractIntValue(scheduleRecord.firstPublisher);
	
	        case 69: // 'E'
	            return extractCountInt(scheduleRecord.firstPublisher);
	
	        case 72: // 'H'
	            return extractIntValue(scheduleRecord.secondPublisher);
	
	        case 74: // 'J'
	            return extractCountInt(scheduleRecord.secondPublisher);
	
	        case 77: // 'M'
	            return extractIntValue(scheduleRecord.thirdPublisher);
	
	        case 79: // 'O'
	            return extractCountInt(scheduleRecord.thirdPublisher);
	
	        case 82: // 'R'
	            return extractIntValue(scheduleRecord.fourthPublisher);
	
	        case 84: // 'T'
	            return extractCountInt(scheduleRecord.fourthPublisher);
	
	        case 87: // 'W'
	            return extractIntValue(scheduleRecord.secondSlot);
	
	        case 89: // 'Y'
	            return extractCountInt(scheduleRecord.secondSlot);
	
	        case 90: // 'Z'
	            return extractIntValue(scheduleRecord.fifthPublisher);
	
	        case 92: // '\\'
	            return extractCountInt(scheduleRecord.fifthPublisher);
	
	        case 95: // '_'
	            return extractIntValue(scheduleRecord.sixthPublisher);
	
	        case 97: // 'a'
	            return extractCountInt(scheduleRecord.sixthPublisher);
	
	        case 100: // 'd'
	            return extractIntValue(scheduleRecord.seventhPublisher);
	
	        case 102: // 'f'
	            return extractCountInt(scheduleRecord.seventhPublisher);
	
	        case 105: // 'i'
	            return extractIntValue(scheduleRecord.eighthPublisher);
	
	        case 107: // 'k'
	            return extractCountInt(scheduleRecord.eighthPublisher);
	
	        case 110: // 'n'
	            return extractIntValue(scheduleRecord.thirdSlot);
	
	        case 112: // 'p'
	            return extractCountInt(scheduleRecord.thirdSlot);
	
	        case 113: // 'q'
	            return extractIntValue(scheduleRecord.ninthPublisher);
	
	        case 115: // 's'
	            return extractCountInt(scheduleRecord.ninthPublisher);
	
	        case 118: // 'v'
	            return extractIntValue(scheduleRecord.tenthPublisher);
	
	        case 120: // 'x'
	            return extractCountInt(scheduleRecord.tenthPublisher);
	
	        case 123: // '{'
	            return extractIntValue(scheduleRecord.eleventhPublisher);
	
	        case 125: // '}'
	            return extractCountInt(scheduleRecord.eleventhPublisher);
	
	        // Columns 128 and 130 are the last integer columns. Columns 129, 131 and 132 are text
	        // and return 0 through the default.
	        case 128: // '\200'
	            return extractIntValue(scheduleRecord.twelfthPublisher);
	
	        case 130: // '\202'
	            return extractCountInt(scheduleRecord.twelfthPublisher);
        }
	}

	/**
	 * Mirrors getInt case for case, but returns the id, recordId and slot ids at full 64-bit width
	 * instead of narrowing them. Favorite counts are ints widened to long.
	 */
	@Override
	public long getLong(int index)
	{
		// As in getInt, the row is fetched before the index is examined, so every index needs a
		// valid position.
		AssignmentRecord scheduleRecord = (AssignmentRecord) entries.get(position);
        switch(index)
        {
        case 0: // '\0'
            // The full long id is returned, so an id beyond the int range reads correctly here but
            // not through getInt.
            return scheduleRecord.id;

        default:
            // Text columns and any index outside 0 to 132 give 0L.
            return 0L;

        case 1: // '\001'
            // The fall-through works as in getInt. With weekOther null, getLong(1), getLong(2) and
            // getLong(3) all reach case 4 and return week.year widened to long.
            if(!isNull(index))
                return scheduleRecord.weekOther.year;
        case 2: // '\002'
            if(!isNull(index))
                return scheduleRecord.weekOther.month;
        case 3: // '\003'
            if(!isNull(index))
                return scheduleRecord.weekOther.day;
        case 4: // '\004'
            return scheduleRecord.week.year;

        case 5: // '\005'
            return scheduleRecord.week.month;

        case 6: // '\006'
            return scheduleRecord.week.day;

        case 7: // '\007'
            return scheduleRecord.weekType;

        case 8: // '\b'
            // recordId comes back whole here, unlike the narrowing cast in getInt.
            return scheduleRecord.recordId;

        case 9: // '\t'
            // extractLongValue keeps the whole id, and an empty slot yields 0L.
            return extractLongValue(scheduleRecord.slotF);

        case 11: // '\013'
            // Counts are int-sized, and extractCountInt's result is widened to long.
            return extractCountInt(scheduleRecord.slotF);

        case 12: // '\f'
            return extractLongValue(scheduleRecord.slotG);

        case 14: // '\016'
            return extractCountInt(scheduleRecord.slotG);

        case 15: // '\017'
            return extractLongValue(scheduleRecord.slotH);

        case 17: // '\021'
            return extractCountInt(scheduleRecord.slotH);

        case 18: // '\022'
            return extractLongValue(scheduleRecord.slotI);

        case 20: // '\024'
            return extractCountInt(scheduleRecord.slotI);

        case 21: // '\025'
            return extractLongValue(scheduleRecord.slotJ);

        case 23: // '\027'
            return extractCountInt(scheduleRecord.slotJ);

        case 24: // '\030'
            return extractLongValue(scheduleRecord.slotK);

        case 26: // '\032'
            return extractCountInt(scheduleRecord.slotK);

        case 27: // '\033'
            return extractLongValue(scheduleRecord.slotL);

        case 29: // '\035'
            return extractCountInt(scheduleRecord.slotL);

        case 30: // '\036'
            return extractLongValue(scheduleRecord.slotM);

        case 32: // ' '
            return extractCountInt(scheduleRecord.slotM);

        case 33: // '!'
            return extractLongValue(scheduleRecord.slotN);

        case 35: // '#'
            return extractCountInt(scheduleRecord.slotN);

        case 36: // '$'
            return extractLongValue(scheduleRecord.slotO);

        case 38: // '&'
            return extractCountInt(scheduleRecord.slotO);

        case 39: // '\''
            return extractLongValue(scheduleRecord.slotP);

        case 41: // ')'
            return extractCountInt(scheduleRecord.slotP);

        case 42: // '*'
            return extractLongValue(scheduleRecord.slotQ);

        case 44: // ','
            return extractCountInt(scheduleRecord.slotQ);

        case 45: // '-'
            return scheduleRecord.weekIndex;

        case 46: // '.'
            return scheduleRecord.hourA;

        case 47: // '/'
            return scheduleRecord.hourB;

        case 48: // '0'
            return scheduleRecord.hourC;

        case 49: // '1'
            return scheduleRecord.hourD;

        case 50: // '2'
            return scheduleRecord.hourE;

        case 51: // '3'
            return scheduleRecord.hourF;

        case 52: // '4'
            return scheduleRecord.hourG;

        case 53: // '5'
            return scheduleRecord.hourH;

        case 54: // '6'
            return scheduleRecord.publisherCount;

        case 55: // '7'
            return scheduleRecord.brotherCount;

        case 56: // '8'
            return scheduleRecord.sisterCount;

        case 57: // '9'
            return scheduleRecord.pioneerCount;

        case 64: // '@'
            // The student columns follow the same triple and five-column pattern as in getInt,
            // with each id returned unnarrowed.
            return extractLongValue(scheduleRecord.firstSlot);

        case 66: // 'B'
            return extractCountInt(scheduleRecord.firstSlot);

        case 67: // 'C'
            return extractLongValue(scheduleRecord.firstPublisher);

        case 69: // 'E'
            return extractCountInt(scheduleRecord.firstPublisher);

        case 72: // 'H'
            return extractLongValue(scheduleRecord.secondPublisher);

        case 74: // 'J'
            return extractCountInt(scheduleRecord.secondPublisher);

        case 77: // 'M'
            return extractLongValue(scheduleRecord.thirdPublisher);

        case 79: // 'O'
            return extractCountInt(scheduleRecord.thirdPublisher);

        case 82: // 'R'
            return extractLongValue(scheduleRecord.fourthPublisher);

        case 84: // 'T'
            return extractCountInt(scheduleRecord.fourthPublisher);

        case 87: // 'W'
            return extractLongValue(scheduleRecord.secondSlot);

        case 89: // 'Y'
            return extractCountInt(scheduleRecord.secondSlot);

        case 90: // 'Z'
            return extractLongValue(scheduleRecord.fifthPublisher);

        case 92: // '\\'
            return extractCountInt(scheduleRecord.fifthPublisher);

        case 95: // '_'
            return extractLongValue(scheduleRecord.sixthPublisher);

        case 97: // 'a'
            return extractCountInt(scheduleRecord.sixthPublisher);

        case 100: // 'd'
            return extractLongValue(scheduleRecord.seventhPublisher);

        case 102: // 'f'
            return extractCountInt(scheduleRecord.seventhPublisher);

        case 105: // 'i'
            return extractLongValue(scheduleRecord.eighthPublisher);

        case 107: // 'k'
            return extractCountInt(scheduleRecord.eighthPublisher);

        case 110: // 'n'
            return extractLongValue(scheduleRecord.thirdSlot);

        case 112: // 'p'
            return extractCountInt(scheduleRecord.thirdSlot);

        case 113: // 'q'
            return extractLongValue(scheduleRecord.ninthPublisher);

        case 115: // 's'
            return extractCountInt(scheduleRecord.ninthPublisher);

        case 118: // 'v'
            return extractLongValue(scheduleRecord.tenthPublisher);

        case 120: // 'x'
            return extractCountInt(scheduleRecord.tenthPublisher);

        case 123: // '{'
            return extractLongValue(scheduleRecord.eleventhPublisher);

        case 125: // '}'
            return extractCountInt(scheduleRecord.eleventhPublisher);

        case 128: // '\200'
            return extractLongValue(scheduleRecord.twelfthPublisher);

        case 130: // '\202'
            return extractCountInt(scheduleRecord.twelfthPublisher);
        }
	}

	/**
	 * Returns 0 for any index, without reading the row.
	 */
	@Override
	public short getShort(int index)
	{
		return 0;
	}

	/**
	 * Checks isNull before touching the row, so every column isNull reports as absent gives null
	 * rather than a formatted default. For example, an unset slotF makes getString(9) return null
	 * instead of "0". Present numeric columns are formatted with String.valueOf, and text columns
	 * are returned as stored.
	 */
	@Override
	public String getString(int index)
	{
		// Indices that isNull has no case for get its default false, so they pass this check and
		// reach the inner switch. There, anything outside 0 to 132 returns null.
		if(!isNull(index))
	    {
	        AssignmentRecord scheduleRecord = (AssignmentRecord)entries.get(position);
	        switch(index)
	        {
	        case 0: // '\0'
	            // isNull has no case for index 0, so the id is always formatted.
	            return String.valueOf(scheduleRecord.id);
	            
	        case 1: // '\001'
	            // The outer guard has already returned null for a missing weekOther, so this inner
	            // check passes whenever it runs. The fall-through to case 4 seen in getInt
	            // therefore does not occur in this method.
	            if(!isNull(index))
	                return String.valueOf(scheduleRecord.weekOther.year);
	            
	        case 2: // '\002'
	            if(!isNull(index))
	                return String.valueOf(scheduleRecord.weekOther.month);
	        
	        case 3: // '\003'
	            if(!isNull(index))
	                return String.valueOf(scheduleRecord.weekOther.day);
	            
	        case 4: // '\004'
	            return String.valueOf(scheduleRecord.week.year);
	        
	        case 5: // '\005'
	            return String.valueOf(scheduleRecord.week.month);

	        case 6: // '\006'
	            return String.valueOf(scheduleRecord.week.day);

	        case 7: // '\007'
	            return String.valueOf(scheduleRecord.weekType);

	        case 8: // '\b'
	            return String.valueOf(scheduleRecord.recordId);

	        case 9: // '\t'
	            // The triple passed isEmptyCounter, so the entry is present here and the helpers'
	            // null branches do not apply for indices 9 to 44.
	            return String.valueOf(extractLongValue(scheduleRecord.slotF));

	        case 10: // '\n'
	            // A name column can still yield null when the present entry's own name is null.
	            return extractStringField(scheduleRecord.slotF);

	        case 11: // '\013'
	            return String.valueOf(extractCountInt(scheduleRecord.slotF));

	        case 12: // '\f'
	            return String.valueOf(extractLongValue(scheduleRecord.slotG));

	        case 13: // '\r'
	            return extractStringField(scheduleRecord.slotG);

	        case 14: // '\016'
	            return String.valueOf(extractCountInt(scheduleRecord.slotG));

	        case 15: // '\017'
	            return String.valueOf(extractLongValue(scheduleRecord.slotH));

	        case 16: // '\020'
	            return extractStringField(scheduleRecord.slotH);

	        case 17: // '\021'
	            return String.valueOf(extractCountInt(scheduleRecord.slotH));

	        case 18: // '\022'
	            return String.valueOf(extractLongValue(scheduleRecord.slotI));

	        case 19: // '\023'
	            return extractStringField(scheduleRecord.slotI);

	        case 20: // '\024'
	            return String.valueOf(extractCountInt(scheduleRecord.slotI));

	        case 21: // '\025'
	            return String.valueOf(extractLongValue(scheduleRecord.slotJ));

	        case 22: // '\026'
	            return extractStringField(scheduleRecord.slotJ);

	        case 23: // '\027'
	            return String.valueOf(extractCountInt(scheduleRecord.slotJ));

	        case 24: // '\030'
	            return String.valueOf(extractLongValue(scheduleRecord.slotK));

	        case 25: // '\031'
	            return extractStringField(scheduleRecord.slotK);

	        case 26: // '\032'
	            return String.valueOf(extractCountInt(scheduleRecord.slotK));

	        case 27: // '\033'
	            return String.valueOf(extractLongValue(scheduleRecord.slotL));

	        case 28: // '\034'
	            return extractStringField(scheduleRecord.slotL);

	        case 29: // '\035'
	            return String.valueOf(extractCountInt(scheduleRecord.slotL));

	        case 30: // '\036'
	            return String.valueOf(extractLongValue(scheduleRecord.slotM));

	        case 31: // '\037'
	            return extractStringField(scheduleRecord.slotM);

	        case 32: // ' '
	            return String.valueOf(extractCountInt(scheduleRecord.slotM));

	        case 33: // '!'
	            return String.valueOf(extractLongValue(scheduleRecord.slotN));

	        case 34: // '"'
	            return extractStringField(scheduleRecord.slotN);

	        case 35: // '#'
	            return String.valueOf(extractCountInt(scheduleRecord.slotN));

	        case 36: // '$'
	            return String.valueOf(extractLongValue(scheduleRecord.slotO));

	        case 37: // '%'
	            return extractStringField(scheduleRecord.slotO);

	        case 38: // '&'
	            return String.valueOf(extractCountInt(scheduleRecord.slotO));

	        case 39: // '\''
	            return String.valueOf(extractLongValue(scheduleRecord.slotP));

	        case 40: // '('
	            return extractStringField(scheduleRecord.slotP);

	        case 41: // ')'
	            return String.valueOf(extractCountInt(scheduleRecord.slotP));

	        case 42: // '*'
	            return String.valueOf(extractLongValue(scheduleRecord.slotQ));

	        case 43: // '+'
	            return extractStringField(scheduleRecord.slotQ);

	        case 44: // ','
	            return String.valueOf(extractCountInt(scheduleRecord.slotQ));

	        case 45: // '-'
	            // isNull has no case for index 45, so weekIndex is always formatted.
	            return String.valueOf(scheduleRecord.weekIndex);

	        case 46: // '.'
	            return String.valueOf(scheduleRecord.hourA);

	        case 47: // '/'
	            // Indices 47 to 57 reach here only when their field is non-zero, because isNull
	            // reports 0 as absent for them.
	            return String.valueOf(scheduleRecord.hourB);

	        case 48: // '0'
	            return String.valueOf(scheduleRecord.hourC);

	        case 49: // '1'
	            return String.valueOf(scheduleRecord.hourD);

	        case 50: // '2'
	            return String.valueOf(scheduleRecord.hourE);

	        case 51: // '3'
	            return String.valueOf(scheduleRecord.hourF);

	        case 52: // '4'
	            return String.valueOf(scheduleRecord.hourG);

	        case 53: // '5'
	            return String.valueOf(scheduleRecord.hourH);

	        case 54: // '6'
	            return String.valueOf(scheduleRecord.publisherCount);

	        case 55: // '7'
	            return String.valueOf(scheduleRecord.brotherCount);

	        case 56: // '8'
	            return String.valueOf(scheduleRecord.sisterCount);

	        case 57: // '9'
	            return String.valueOf(scheduleRecord.pioneerCount);

	        case 58: // ':'
	            // Text columns 58 to 63 reach here only when StringUtils.isEmpty rejected the
	            // value, and their strings are returned unchanged.
	            return scheduleRecord.notes;

	        case 59: // ';'
	            return scheduleRecord.name;

	        case 60: // '<'
	            return scheduleRecord.phone;

	        case 61: // '='
	            return scheduleRecord.email;

	        case 62: // '>'
	            return scheduleRecord.address;

	        case 63: // '?'
	            return scheduleRecord.comment;

	        case 65: // 'A'
	            // Index 65 is the name of a reader triple. Reader triples have no assignment or
	            // assistant columns.
	            return extractStringField(scheduleRecord.firstSlot);

	        case 68: // 'D'
	            return extractStringField(scheduleRecord.firstPublisher);

	        case 70: // 'F'
	            // The assignment column returns the entry's details. isNull flags this column only
	            // when the entry itself is missing, so a present entry with null details passes
	            // the guard and yields null through this helper.
	            return extractItemName(scheduleRecord.firstPublisher);

	        case 71: // 'G'
	            // The assistant column returns the subtitle. It is reached only when the entry is
	            // present and hasSubtitle() is true.
	            return extractItemTitle(scheduleRecord.firstPublisher);

	        case 73: // 'I'
	            return extractStringField(scheduleRecord.secondPublisher);

	        case 75: // 'K'
	            return extractItemName(scheduleRecord.secondPublisher);

	        case 76: // 'L'
	            return extractItemTitle(scheduleRecord.secondPublisher);

	        case 78: // 'N'
	            return extractStringField(scheduleRecord.thirdPublisher);

	        case 80: // 'P'
	            return extractItemName(scheduleRecord.thirdPublisher);

	        case 81: // 'Q'
	            return extractItemTitle(scheduleRecord.thirdPublisher);

	        case 83: // 'S'
	            return extractStringField(scheduleRecord.fourthPublisher);

	        case 85: // 'U'
	            return extractItemName(scheduleRecord.fourthPublisher);

	        case 86: // 'V'
	            return extractItemTitle(scheduleRecord.fourthPublisher);

	        case 88: // 'X'
	            return extractStringField(scheduleRecord.secondSlot);

	        case 91: // '['
	            return extractStringField(scheduleRecord.fifthPublisher);

	        case 93: // ']'
	            return extractItemName(scheduleRecord.fifthPublisher);

	        case 94: // '^'
	            return extractItemTitle(scheduleRecord.fifthPublisher);

	        case 96: // '`'
	            return extractStringField(scheduleRecord.sixthPublisher);

	        case 98: // 'b'
	            return extractItemName(scheduleRecord.sixthPublisher);

	        case 99: // 'c'
	            return extractItemTitle(scheduleRecord.sixthPublisher);

	        case 101: // 'e'
	            return extractStringField(scheduleRecord.seventhPublisher);

	        case 103: // 'g'
	            return extractItemName(scheduleRecord.seventhPublisher);

	        case 104: // 'h'
	            return extractItemTitle(scheduleRecord.seventhPublisher);

	        case 106: // 'j'
	            return extractStringField(scheduleRecord.eighthPublisher);

	        case 108: // 'l'
	            return extractItemName(scheduleRecord.eighthPublisher);

	        case 109: // 'm'
	            return extractItemTitle(scheduleRecord.eighthPublisher);

	        case 111: // 'o'
	            return extractStringField(scheduleRecord.thirdSlot);

	        case 114: // 'r'
	            return extractStringField(scheduleRecord.ninthPublisher);

	        case 116: // 't'
	            return extractItemName(scheduleRecord.ninthPublisher);

	        case 117: // 'u'
	            return extractItemTitle(scheduleRecord.ninthPublisher);

	        case 119: // 'w'
	            return extractStringField(scheduleRecord.tenthPublisher);

	        case 121: // 'y'
	            return extractItemName(scheduleRecord.tenthPublisher);

	        case 122: // 'z'
	            return extractItemTitle(scheduleRecord.tenthPublisher);

	        case 124: // '|'
	            return extractStringField(scheduleRecord.eleventhPublisher);

	        case 126: // '~'
	            return extractItemName(scheduleRecord.eleventhPublisher);

	        case 127: // '\177'
	            return extractItemTitle(scheduleRecord.eleventhPublisher);

	        case 129: // '\201'
	            return extractStringField(scheduleRecord.twelfthPublisher);

	        case 131: // '\203'
	            return extractItemName(scheduleRecord.twelfthPublisher);

	        case 132: // '\204'
	            return extractItemTitle(scheduleRecord.twelfthPublisher);

	        default:
	            // Indices outside 0 to 132 return null.
	            return null;
	        }
	    } else
	    {
	        // The guard rejected the column, so null is returned whatever the column's type.
	        return null;
	    }
	}

	/**
	 * Returns 1, Android's FIELD_TYPE_INTEGER, for every column that getInt and getLong handle.
	 * Returns 3, FIELD_TYPE_STRING, for every text column, and 0, FIELD_TYPE_NULL, for anything
	 * else. The answer depends only on the index, never on the row, so a column that isNull
	 * reports as absent is still typed 1 or 3.
	 */
	@Override
	public int getType(int index)
	{
		// The integer list must match the numeric cases of getInt and getLong, and the string list
		// must match the text cases of getString. A new column needs an entry in one of them.
		switch(index)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 11: // '\013'
        case 12: // '\f'
        case 14: // '\016'
        case 15: // '\017'
        case 17: // '\021'
        case 18: // '\022'
        case 20: // '\024'
        case 21: // '\025'
        case 23: // '\027'
        case 24: // '\030'
        case 26: // '\032'
        case 27: // '\033'
        case 29: // '\035'
        case 30: // '\036'
        case 32: // ' '
        case 33: // '!'
        case 35: // '#'
        case 36: // '$'
        case 38: // '&'
        case 39: // '\''
        case 41: // ')'
        case 42: // '*'
        case 44: // ','
        case 45: // '-'
        case 46: // '.'
        case 47: // '/'
        case 48: // '0'
        case 49: // '1'
        case 50: // '2'
        case 51: // '3'
        case 52: // '4'
        case 53: // '5'
        case 54: // '6'
        case 55: // '7'
        case 56: // '8'
        case 57: // '9'
        case 64: // '@'
        case 66: // 'B'
        case 67: // 'C'
        case 69: // 'E'
        case 72: // 'H'
        case 74: // 'J'
        case 77: // 'M'
        case 79: // 'O'
        case 82: // 'R'
        case 84: // 'T'
        case 87: // 'W'
        case 89: // 'Y'
        case 90: // 'Z'
        case 92: // '\\'
        case 95: // '_'
        case 97: // 'a'
        case 100: // 'd'
        case 102: // 'f'
        case 105: // 'i'
        case 107: // 'k'
        case 110: // 'n'
        case 112: // 'p'
        case 113: // 'q'
        case 115: // 's'
        case 118: // 'v'
        case 120: // 'x'
        case 123: // '{'
        case 125: // '}'
        case 128: // '\200'
        case 130: // '\202'
            return 1;

        case 10: // '\n'
        case 13: // '\r'
        case 16: // '\020'
        case 19: // '\023'
        case 22: // '\026'
        case 25: // '\031'
        case 28: // '\034'
        case 31: // '\037'
        case 34: // '"'
        case 37: // '%'
        case 40: // '('
        case 43: // '+'
        case 58: // ':'
        case 59: // ';'
        case 60: // '<'
        case 61: // '='
        case 62: // '>'
        case 63: // '?'
        case 65: // 'A'
        case 68: // 'D'
        case 70: // 'F'
        case 71: // 'G'
        case 73: // 'I'
        case 75: // 'K'
        case 76: // 'L'
        case 78: // 'N'
        case 80: // 'P'
        case 81: // 'Q'
        case 83: // 'S'
        case 85: // 'U'
        case 86: // 'V'
        case 88: // 'X'
        case 91: // '['
        case 93: // ']'
        case 94: // '^'
        case 96: // '`'
        case 98: // 'b'
        case 99: // 'c'
        case 101: // 'e'
        case 103: // 'g'
        case 104: // 'h'
        case 106: // 'j'
        case 108: // 'l'
        case 109: // 'm'
        case 111: // 'o'
        case 114: // 'r'
        case 116: // 't'
        case 117: // 'u'
        case 119: // 'w'
        case 121: // 'y'
        case 122: // 'z'
        case 124: // '|'
        case 126: // '~'
        case 127: // '\177'
        case 129: // '\201'
        case 131: // '\203'
        case 132: // '\204'
            return 3;
        }
        // The two lists together cover every index from 0 to 132, so only negative indices or
        // those above 132 reach this 0.
        return 0;
	}

	/**
	 * Decides per column whether the current row lacks a value, with a rule that depends on the
	 * column kind. weekOther and the assignment columns count as null when their field is missing,
	 * and most integer fields when they equal 0. Text fields count as null when
	 * StringUtils.isEmpty says so, and slot groups when isEmptyCounter or isEmptyItem says so.
	 * getString consults this before every read, while getInt and getLong consult it only for
	 * indices 1 to 3.
	 */
	@Override
	public boolean isNull(int index)
	{
		switch(index)
        {
	        // Columns 0, 4 to 8, 45 and 46, and any index outside 0 to 132, are never null and
	        // return without reading the row.
	        default:
	            return false;
	        case 1: // '\001'
	        case 2: // '\002'
	        case 3: // '\003'
	            // All three date columns share one test, so they are null or present together.
	            // This shared test lets the fall-through in getInt and getLong run all the way to
	            // case 4.
	            return ((AssignmentRecord)entries.get(position)).weekOther == null;
	
	        case 9: // '\t'
	        case 10: // '\n'
	        case 11: // '\013'
	            // Each id, name and favorite triple shares one test on its entry. For example,
	            // getString(10) cannot return a name while getString(9) is null.
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).slotF);
	
	        case 12: // '\f'
	        case 13: // '\r'
	        case 14: // '\016'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).slotG);
	
	        case 15: // '\017'
	        case 16: // '\020'
	        case 17: // '\021'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).slotH);
	
	        case 18: // '\022'
	        case 19: // '\023'
	        case 20: // '\024'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).slotI);
	
	        case 21: // '\025'
	        case 22: // '\026'
	        case 23: // '\027'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).slotJ);
	
	        case 24: // '\030'
	        case 25: // '\031'
	        case 26: // '\032'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).slotK);
	
	        case 27: // '\033'
	        case 28: // '\034'
	        case 29: // '\035'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).slotL);
	
	        case 30: // '\036'
	        case 31: // '\037'
	        case 32: // ' '
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).slotM);
	
	        case 33: // '!'
	        case 34: // '"'
	        case 35: // '#'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).slotN);
	
	        case 36: // '$'
	        case 37: // '%'
	        case 38: // '&'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).slotO);
	
	        case 39: // '\''
	        case 40: // '('
	        case 41: // ')'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).slotP);
	
	        case 42: // '*'
	        case 43: // '+'
	        case 44: // ','
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).slotQ);
	
	        case 47: // '/'
	            // From 47 to 57, a stored 0 is reported as null, so getString returns null for it.
	            // hourA at 46 has no case and is never null.
	            return ((AssignmentRecord)entries.get(position)).hourB == 0;
	
	        case 48: // '0'
	            return ((AssignmentRecord)entries.get(position)).hourC == 0;
	
	        case 49: // '1'
	            return ((AssignmentRecord)entries.get(position)).hourD == 0;
	
	        case 50: // '2'
	            return ((AssignmentRecord)entries.get(position)).hourE == 0;
	
	        case 51: // '3'
	            return ((AssignmentRecord)entries.get(position)).hourF == 0;
	
	        case 52: // '4'
	            return ((AssignmentRecord)entries.get(position)).hourG == 0;
	
	        case 53: // '5'
	            return ((AssignmentRecord)entries.get(position)).hourH == 0;
	
	        case 54: // '6'
	            return ((AssignmentRecord)entries.get(position)).publisherCount == 0;
	
	        case 55: // '7'
	            return ((AssignmentRecord)entries.get(position)).brotherCount == 0;
	
	        case 56: // '8'
	            return ((AssignmentRecord)entries.get(position)).sisterCount == 0;
	
	        case 57: // '9'
	            return ((AssignmentRecord)entries.get(position)).pioneerCount == 0;
	
	        case 58: // ':'
	            // Text columns use StringUtils.isEmpty, so getString returns null instead of the
	            // stored string whenever that check succeeds.
	            return StringUtils.isEmpty(((AssignmentRecord)entries.get(position)).notes);
	
	        case 59: // ';'
	            return StringUtils.isEmpty(((AssignmentRecord)entries.get(position)).name);
	
	        case 60: // '<'
	            return StringUtils.isEmpty(((AssignmentRecord)entries.get(position)).phone);
	
	        case 61: // '='
	            return StringUtils.isEmpty(((AssignmentRecord)entries.get(position)).email);
	
	        case 62: // '>'
	            return StringUtils.isEmpty(((AssignmentRecord)entries.get(position)).address);
	
	        case 63: // '?'
	            return StringUtils.isEmpty(((AssignmentRecord)entries.get(position)).comment);
	
	        case 64: // '@'
	        case 65: // 'A'
	        case 66: // 'B'
	            // The reader triple and the id, name and favorite of each ministry group share one
	            // isEmptyCounter test per entry, as with the triples from 9 to 44.
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).firstSlot);
	
	        case 67: // 'C'
	        case 68: // 'D'
	        case 69: // 'E'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).firstPublisher);
	
	        case 70: // 'F'
	            // The assignment column is null only when the entry is missing and does not
	            // consult isUnset(). A present but unset entry therefore reports 67 to 69 as null
	            // while 70 is not null.
	            return ((AssignmentRecord)entries.get(position)).firstPublisher == null;
	
	        // The subtitle column uses isEmptyItem, unlike the details column just above. A
	        // present entry is null here exactly when hasSubtitle() returns false.
	        case 71: // 'G'
	            return isEmptyItem(((AssignmentRecord)entries.get(position)).firstPublisher);
	
	        case 72: // 'H'
	        case 73: // 'I'
	        case 74: // 'J'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).secondPublisher);
	
	        case 75: // 'K'
	            return ((AssignmentRecord)entries.get(position)).secondPublisher == null;
	
	        case 76: // 'L'
	            return isEmptyItem(((AssignmentRecord)entries.get(position)).secondPublisher);
	
	        case 77: // 'M'
	        case 78: // 'N'
	        case 79: // 'O'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).thirdPublisher);
	
	        case 80: // 'P'
	            return ((AssignmentRecord)entries.get(position)).thirdPublisher == null;
	
	        case 81: // 'Q'
	            return isEmptyItem(((AssignmentRecord)entries.get(position)).thirdPublisher);
	
	        case 82: // 'R'
	        case 83: // 'S'
	        case 84: // 'T'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).fourthPublisher);
	
	        case 85: // 'U'
	            return ((AssignmentRecord)entries.get(position)).fourthPublisher == null;
	
	        case 86: // 'V'
	            return isEmptyItem(((AssignmentRecord)entries.get(position)).fourthPublisher);
	
	        case 87: // 'W'
	        case 88: // 'X'
	        case 89: // 'Y'
	            // secondSlot backs the triple at 87 to 89 and thirdSlot the triple at 110 to 112,
	            // which are the Student1 and Student2 reader columns by name.
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).secondSlot);
	
	        case 90: // 'Z'
	        case 91: // '['
	        case 92: // '\\'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).fifthPublisher);
	
	        case 93: // ']'
	            return ((AssignmentRecord)entries.get(position)).fifthPublisher == null;
	
	        case 94: // '^'
	            return isEmptyItem(((AssignmentRecord)entries.get(position)).fifthPublisher);
	
	        case 95: // '_'
	        case 96: // '`'
	        case 97: // 'a'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).sixthPublisher);
	
	        case 98: // 'b'
	            return ((AssignmentRecord)entries.get(position)).sixthPublisher == null;
	
	        case 99: // 'c'
	            return isEmptyItem(((AssignmentRecord)entries.get(position)).sixthPublisher);
	
	        case 100: // 'd'
	        case 101: // 'e'
	        case 102: // 'f'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).seventhPublisher);
	
	        case 103: // 'g'
	            return ((AssignmentRecord)entries.get(position)).seventhPublisher == null;
	
	        case 104: // 'h'
	            return isEmptyItem(((AssignmentRecord)entries.get(position)).seventhPublisher);
	
	        case 105: // 'i'
	        case 106: // 'j'
	        case 107: // 'k'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).eighthPublisher);
	
	        case 108: // 'l'
	            return ((AssignmentRecord)entries.get(position)).eighthPublisher == null;
	
	        case 109: // 'm'
	            return isEmptyItem(((AssignmentRecord)entries.get(position)).eighthPublisher);
	
	        case 110: // 'n'
	        case 111: // 'o'
	        case 112: // 'p'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).thirdSlot);
	
	        case 113: // 'q'
	        case 114: // 'r'
	        case 115: // 's'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).ninthPublisher);
	
	        case 116: // 't'
	            return ((AssignmentRecord)entries.get(position)).ninthPublisher == null;
	
	        case 117: // 'u'
	            return isEmptyItem(((AssignmentRecord)entries.get(position)).ninthPublisher);
	
	        case 118: // 'v'
	        case 119: // 'w'
	        case 120: // 'x'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).tenthPublisher);
	
	        case 121: // 'y'
	            return ((AssignmentRecord)entries.get(position)).tenthPublisher == null;
	
	        case 122: // 'z'
	            return isEmptyItem(((AssignmentRecord)entries.get(position)).tenthPublisher);
	
	        case 123: // '{'
	        case 124: // '|'
	        case 125: // '}'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).eleventhPublisher);
	
	        case 126: // '~'
	            return ((AssignmentRecord)entries.get(position)).eleventhPublisher == null;
	
	        case 127: // '\177'
	            return isEmptyItem(((AssignmentRecord)entries.get(position)).eleventhPublisher);
	
	        case 128: // '\200'
	        case 129: // '\201'
	        case 130: // '\202'
	            return isEmptyCounter(((AssignmentRecord)entries.get(position)).twelfthPublisher);
	
	        case 131: // '\203'
	            return ((AssignmentRecord)entries.get(position)).twelfthPublisher == null;
	
	        case 132: // '\204'
	            // Column 132 ends the twelfthPublisher group. An index added after it needs a case
	            // here, or it falls to the default and is never null.
	            return isEmptyItem(((AssignmentRecord)entries.get(position)).twelfthPublisher);
	        }
	}

}
