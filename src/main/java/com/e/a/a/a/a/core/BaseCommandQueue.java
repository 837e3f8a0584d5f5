/*
 * Keeps an ordered list in which add holds at most one item per key: any earlier item with the
 * same key is dropped, then the new item goes at the end, so a re-added key moves to the back.
 */
package com.e.a.a.a.a.core;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCommandQueue<T extends Named> {
	
	protected List<T> items = null;	
	/**
	 * Calls clear so that items is a non-null list once construction ends.
	 */
	protected BaseCommandQueue() {
		clear();
	}
	public void clear() {
		items = new ArrayList<T>();
	}
	public void add(T item) {
		//удаляем элемент с таким же ключом, если он уже есть
		removeByKey(item.key());
		items.add(item);
	}
	
	public boolean removeByKey(String key) {
		boolean result = false;
		int index = indexOfKey(key);
		if (index != -1) {
			items.remove(index);
			result = true;
		}	
		return result;
	}
	
	protected int indexOfKey(String key) {
		int result = -1;

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).key().equals(key)) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Matches by the item's equals, not by key.
	 */
	public boolean remove(T item) {
		boolean result = false;
		if (items.contains(item)) {
			items.remove(item);
			result = true;			
		}
		return result;
	}
	
}
