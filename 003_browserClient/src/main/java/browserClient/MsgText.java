/*
 * Holds a fixed table of user-facing message texts and returns entries by index. The texts cover
 * validation errors, confirmations, and month and weekday names. getParameterInfo hands out the
 * whole table, while getMessageString returns one entry or null when the index is outside the
 * table.
 */
package browserClient;

import java.applet.Applet;

public class MsgText extends Applet
{

	/**
	 * Each row holds a single string in column 0; rows 3 and 4 pack names into ten-character
	 * slots, so "March" starts at offset 2×10=20.
	 */
	private static final String[][] message_tbl={
		{"Invalid number"},																	// 0
		{"Bad date"},																		// 1
		{"Bad time"},																		// 2
		{"January   February  March     April     May       June      July      August    September October   November  December  "},	// 3
		{"Sunday    Monday    Tuesday   Wednesday Thursday  Friday    Saturday  "},				// 4
		{"Control value must be non-negative"},												// 5
		{"Valid control input range is: "},													// 6
		{"Numeric format is limited to %d.%d digits"},										// 7
		{"Row not found in table: "},															// 8
		{"No records within defined range"},													// 9
		{"Control must be updated"},															// 10
		{"Cursor cannot park on any control"},												// 11
		{"Warning - Modify operation canceled due to task Query mode"},						// 12
		{"Confirm Delete operation"},															// 13
		{"Confirm Cancel operation"},															// 14
		{"Confirm update"},																	// 15
		{""},																					// 16
		{""},																					// 17
		{"Single byte characters are not allowed"},										// 18
		{"Double byte characters are not allowed"},										// 19
		{"Mixed data of double byte and single byte are not allowed"}										// 20
	};

	public String[][] getParameterInfo()
	{
		// Returns the array itself, so any writes by a caller change the texts seen by
		// getMessageString.
		return message_tbl;
	} //getParameterInfo


	public String getMessageString(int msg_no)
	{
		String	msg=null;
		try
		{
			// A negative or too-large msg_no throws ArrayIndexOutOfBoundsException, which the
			// catch below turns into null; entries 16 and 17 give an empty string instead.
			msg=message_tbl[msg_no][0];
		}
		catch (IndexOutOfBoundsException e)
		{
			msg=null;
		}
	  return msg;
	} //getMessageString


} //class applet
