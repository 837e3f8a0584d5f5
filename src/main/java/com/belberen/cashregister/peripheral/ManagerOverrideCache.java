/*
 * Caches manager override credentials from RegisterDatabase in a process-wide map keyed by
 * username, loading it on first access and replacing it through reloadManagerOverrides. Each
 * reload builds a new map and publishes it with one write to the volatile field, so readers see a
 * complete old or new map, never a half-filled one.
 */
package com.belberen.cashregister.peripheral;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ManagerOverrideCache
{
	private static volatile HashMap<String, ManagerCredential> managerMap = null;
	private static final ReentrantLock lock = new ReentrantLock();
	
	public static void reloadManagerOverrides(Context context)
	{
		ArrayList<ManagerCredential> managers = RegisterDatabase.getInstance(context).getManagerOverrides();
		
		HashMap<String, ManagerCredential> map = new HashMap<String, ManagerCredential>();
		
		if (managers != null && managers.size() > 0)
		{
			for (ManagerCredential manager : managers)
			{
				// When a username repeats, the row read last is the one kept.
				map.put(manager.getUsername(), manager);
			}
		}
		
		managerMap = map;
	}
	
	public static String[] getUserNames(Context context)
	{
		ArrayList<String> names = new ArrayList<String>();
		
		getManagerOverrideMap(context);
		
		for (String username : managerMap.keySet())
		{
			names.add(username);
		}
		
		return names.toArray(new String[names.size()]);
	}
	
	public static HashMap<String, ManagerCredential> getManagerOverrideMap(Context context)
	{
		lock.lock();
		
		try
		{
			if (managerMap == null)
			{
				reloadManagerOverrides(context);
			}
		}
		finally
		{
			lock.unlock();
		}
		
		return managerMap;
	}
}
