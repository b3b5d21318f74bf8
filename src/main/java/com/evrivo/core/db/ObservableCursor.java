/*
 * Wraps a cursor so its content observers are notified when a broadcast registered under
 * intentUpdate arrives, as well as when the inner cursor reports a change. The receiver is
 * registered in the constructor and released only by close, which must be called to drop it along
 * with the inner cursor and all observers. Apart from close and the content observer methods,
 * every method forwards to the inner cursor unchanged, so data set observers see only inner cursor
 * events.
 */
package com.evrivo.core.db;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.torvibex.container.layout.BroadcastHelper;

class ObservableCursor implements Cursor {
	private final Cursor cursor;
	/**
	 * Holds the content observers registered through this wrapper, so broadcasts can reach them.
	 */
	private final ContentObservable observable = new ContentObservable();
	private final BroadcastReceiver receiver;

	/**
	 * intentUpdate is handed to BroadcastHelper together with the receiver, and each broadcast
	 * delivered to it dispatches one change.
	 */
	public ObservableCursor(Cursor cursor, String intentUpdate) {
		this.cursor = cursor;
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// From API 16 the two-argument dispatch is used with a null Uri, while older
				// versions only have the boolean form. Either way, observers get onChange with
				// selfChange false.
				if (Build.VERSION.SDK_INT >= 16)
					observable.dispatchChange(false, null);
				else
					observable.dispatchChange(false);

			}
		};
		BroadcastHelper.registerReceiver(receiver, intentUpdate);
	}

	@Override
	public void close() {
		// The inner cursor is closed first, then the observers are dropped, then the receiver, so
		// after this no broadcast can reach the observers.
		cursor.close();
		observable.unregisterAll();
		BroadcastHelper.unregisterReceiver(receiver);
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		cursor.copyStringToBuffer(columnIndex, buffer);

	}

	@Deprecated
	@Override
	public void deactivate() {
		cursor.deactivate();

	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return cursor.getBlob(columnIndex);
	}

	@Override
	public int getColumnCount() {
		return cursor.getColumnCount();
	}

	@Override
	public int getColumnIndex(String columnName) {
		return cursor.getColumnIndex(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
		return cursor.getColumnIndexOrThrow(columnName);
	}

	@Override
	public String getColumnName(int columnIndex) {
		return cursor.getColumnName(columnIndex);
	}

	@Override
	public String[] getColumnNames() {
		return cursor.getColumnNames();
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public double getDouble(int columnIndex) {
		return cursor.getDouble(columnIndex);
	}

	@Override
	public Bundle getExtras() {
		return cursor.getExtras();
	}

	@Override
	public float getFloat(int columnIndex) {
		return cursor.getFloat(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		return cursor.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		return cursor.getLong(columnIndex);
	}

	@SuppressLint("NewApi")
	@Override
	public Uri getNotificationUri() {
		return cursor.getNotificationUri();
	}

	@Override
	public int getPosition() {
		return cursor.getPosition();
	}

	@Override
	public short getShort(int columnIndex) {
		return cursor.getShort(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		return cursor.getString(columnIndex);
	}

	@Override
	public int getType(int columnIndex) {
		return cursor.getType(columnIndex);
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return cursor.getWantsAllOnMoveCalls();
	}

	@Override
	public boolean isAfterLast() {
		return cursor.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() {
		return cursor.isBeforeFirst();
	}

	@Override
	public boolean isClosed() {
		return cursor.isClosed();
	}

	@Override
	public boolean isFirst() {
		return cursor.isFirst();
	}

	@Override
	public boolean isLast() {
		return cursor.isLast();
	}

	@Override
	public boolean isNull(int columnIndex) {
		return cursor.isNull(columnIndex);
	}

	@Override
	public boolean move(int offset) {
		return cursor.move(offset);
	}

	@Override
	public boolean moveToFirst() {
		return cursor.moveToFirst();
	}

	@Override
	public boolean moveToLast() {
		return cursor.moveToLast();
	}

	@Override
	public boolean moveToNext() {
		return cursor.moveToNext();
	}

	@Override
	public boolean moveToPosition(int position) {
		return cursor.moveToPosition(position);
	}

	@Override
	public boolean moveToPrevious() {
		return cursor.moveToPrevious();
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		cursor.registerContentObserver(observer);
		// Registered on both, so the observer hears inner changes as well as broadcasts.
		// ContentObservable throws IllegalStateException if the same observer is added twice.
		observable.registerObserver(observer);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Not added to the observable, so broadcasts never trigger data set callbacks.
		cursor.registerDataSetObserver(observer);
	}

	@Deprecated
	@Override
	public boolean requery() {
		return cursor.requery();
	}

	@Override
	public Bundle respond(Bundle extras) {
		return cursor.respond(extras);
	}

	@SuppressLint("NewApi")
	@Override
	public void setExtras(Bundle extras) {
		cursor.setExtras(extras);

	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		cursor.setNotificationUri(cr, uri);
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		cursor.unregisterContentObserver(observer);
		// close has already emptied the observable, and ContentObservable throws
		// IllegalStateException for an observer that is not registered, so the removal is skipped
		// once the cursor is closed.
		if (!cursor.isClosed())
			observable.unregisterObserver(observer);

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		cursor.unregisterDataSetObserver(observer);
	}
}
