/*
 * Defines the ORMLite-mapped row for the "quizParam" table, which holds quiz counters and the date
 * of the last practice start. QuizParamDao reads the first row and adds, updates or deletes rows.
 */
package com.torvibex.container.daos_quiz.quiz_db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "quizParam")
public class QuizParam {

    @DatabaseField(columnName = "_id", generatedId = true)
    private int Id;

    /**
     * Some column names differ from their field names, such as quiz_day_practise stored in
     * qty_day_practise, and queries by map must use the column names.
     */
    @DatabaseField(columnName = "quiz_qty", dataType = DataType.INTEGER )
    private int quiz_qty;

    @DatabaseField(columnName = "quiz_row", dataType = DataType.INTEGER )
    private int quiz_row;

    @DatabaseField(columnName = "qty_day_practise", dataType = DataType.INTEGER )
    private int quiz_day_practise;

    @DatabaseField(columnName = "qty_see_full_entry", dataType = DataType.INTEGER)
    private int qty_see_full_entry;

    /**
     * java.util.Date stored with ORMLite's DATE type; may be null.
     */
    @DatabaseField(columnName = "last_day_start", dataType = DataType.DATE)
    private Date last_day_start;


    public QuizParam() {

    }

    /**
     * Id stays 0 until create assigns the generated key.
     */
    public QuizParam(int quiz_qty, int quiz_row, int quiz_day_practise, int qty_see_full_entry, Date last_day_start) {

       this.quiz_qty = quiz_qty;
       this.quiz_row = quiz_row;
       this.quiz_day_practise = quiz_day_practise;
       this.qty_see_full_entry = qty_see_full_entry;
       this.last_day_start = last_day_start;
    }


    public int getQuizQty() {
        return quiz_qty;
    }

    public void setQuizQty(int quiz_qty) {
        this.quiz_qty = quiz_qty;
    }

    public void setLastDayStart(Date last_day_start) {
        this.last_day_start = last_day_start;
    }

    public int getQuizDayPractise() {
        return quiz_day_practise;
    }

    public void setQuizDayPractise(int day_practise) {
        this.quiz_day_practise = day_practise;
    }

    public int getQtySeeFullEntry() {
        return qty_see_full_entry;
    }

    public void setQtySeeFullEntry(int qty_see_full_entry) {
        this.qty_see_full_entry = qty_see_full_entry;
    }

    public Date getLastDayStart() {
        return last_day_start;
    }

}
