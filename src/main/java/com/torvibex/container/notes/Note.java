/*
 * Database row of the "notes" table, mapped by ORMLite: a note's text, identified by a global id
 * and list id, with a byte blob and a creation time. The text is kept as bytes. toJson and
 * fromJson move the ids, blob and text to and from JSON, with the blob Base64-encoded, and NoteDao
 * finds rows by the id pair.
 */
package com.torvibex.container.notes;

import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "notes")
public class Note {

	/**
	 * Row key generated by the database; the note's identity for lookups is globalId plus listId.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName="global_id", dataType = DataType.INTEGER)
	private int globalId;

	@DatabaseField(columnName="list_id", dataType = DataType.INTEGER)
	private int listId;

	@DatabaseField(columnName="blob", dataType = DataType.BYTE_ARRAY)
	private byte[] blob;
	
	@DatabaseField(columnName="content", dataType = DataType.BYTE_ARRAY)
	private byte[] content;
	
	@DatabaseField(columnName="time", dataType = DataType.BIG_DECIMAL)
	private BigDecimal time;
	
	public Note() {
	}
	
	/**
	 * Stamps the current time in milliseconds; getBytes() with no argument encodes with the
	 * platform's default charset, while getContentText decodes as UTF-8.
	 */
	public Note(int globalId, int listId, byte[] blob, String content) {
		this.globalId = globalId;
		this.listId = listId;
		this.blob = blob;
		this.content = content.getBytes();
		time = BigDecimal.valueOf(System.currentTimeMillis());
	}

    /**
     * Any missing key throws JSONException; time is not read from JSON, so the note gets the
     * current time.
     */
    public static Note fromJson(JSONObject j) throws JSONException, Base64DecoderException {
        return new Note(j.getInt("global_id"), j.getInt("list_id"), Base64.decode(j.getString("blob")), j.getString("content"));
    }

	public int getGlobalId() {
		return globalId;
	}

	public void setContent(String content) {
		this.content = content.getBytes();
	}

    public int getListId() {
        return listId;
    }

	public String getContentText() throws UnsupportedEncodingException {
		return new String(content, "utf-8");
	}

    /**
     * Leaves out id and time. If the text cannot be decoded, the map is cleared and an empty JSON
     * object is returned.
     */
    public JSONObject toJson() {
        HashMap<String, Object> props = new HashMap<String, Object>();
        props.put("global_id", globalId);
        props.put("list_id", listId);
        props.put("blob", Base64.encode(blob));
        try {
            props.put("content", getContentText());
        } catch (UnsupportedEncodingException e) {
            props.clear();
            e.printStackTrace();
        }
        return (new JSONObject(props));
    }
}
