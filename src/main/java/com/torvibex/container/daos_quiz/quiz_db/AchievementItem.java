/*
 * Defines the ORMLite-mapped row for the "achievementItems" table, with a fixed enum of
 * achievement codes whose numbers go into the achID column. AchievementItemDao reads and writes
 * these rows, filtering by the type, achID and received columns.
 */
package com.torvibex.container.daos_quiz.quiz_db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "achievementItems")
public class AchievementItem {

	/**
	 * Each constant carries a number from 1 to 23 in declaration order, read through getX();
	 * AchievementItemDao compares that number with the stored achID column, so renumbering a
	 * constant breaks its match with rows already saved.
	 */
	public enum AchievementId{
		COMPLETE_1_QUIZ(1),
		COMPLETE_3_QUIZ(2),
		COMPLETE_5_QUIZ(3),
		COMPLETE_10_QUIZ(4),

		PRACTISE_2_DAY(5),
		PRACTISE_5_DAY(6),
		PRACTISE_7_DAY(7),

		SEE_FULL_ENTRY_FIRST(8),
		SEE_FULL_ENTRY_10(9),

		ANSWER_10(10),
		ANSWER_20(11),
		ANSWER_50(12),
		ANSWER_100(13),
		ANSWER_200(14),
		ANSWER_300(15),
		ANSWER_ALL(16),

		RIGHT_FIRST_TIME(17),
		RIGHT_FIRST_TIME_10(18),
		RIGHT_FIRST_TIME_5_QUESTION(19),
		GET_QUIZ_FIRST_TIME(20),

		RIGHT_AT_LAST_ONCE(21),
		RIGHT_AT_LAST_THREE(22),
		RIGHT_AT_LAST_FIVE(23);

		private final int x;

		AchievementId(int x) {
			this.x = x;
		}

		public int getX() {
			return x;
		}


	}
	
	@DatabaseField(columnName = "_id", generatedId = true)
    private int Id;
	
	@DatabaseField(columnName = "name", dataType = DataType.STRING )
	private String name;
	
	/**
	 * Stored in column "type"; AchievementItemDao filters on 0 in getCompleteAchievements and
	 * findCompletedFirstQuiz, and on 1 in getCorrectAchievements.
	 */
	@DatabaseField(columnName = "type", dataType = DataType.INTEGER)
	private int achType;

	@DatabaseField(columnName = "received", dataType = DataType.BOOLEAN)
	private boolean received;

	@DatabaseField(columnName = "achID", dataType = DataType.INTEGER)
	private int achId;
	
	public AchievementItem() {
		
	}
	
	/**
	 * Id is left at 0, so ORMLite assigns the generated key when the item is passed to create.
	 */
	public AchievementItem(
						   int ach_id,
						   String name,
						   int ach_type,
						   boolean received
						  ) {
		this.name = name;
		this.achType = ach_type;
		this.received = received;
		this.achId = ach_id;
	}

	public void setReceived(boolean received) {
		this.received = received;
	}

	public boolean isReceived() {
		return received;
	}

	public String getName() {
		return name;
	}

	public int getAchType() {
		return achType;
	}

	public int getAchievementId() {
		return achId;
	}
}
