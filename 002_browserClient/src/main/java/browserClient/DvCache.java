package browserClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is an LRU cache of the DataViews of a task, keyed by their
 * position value. It also keeps the list of positions that were removed
 * from the cache as deleted.
 */
public class DvCache implements ConstInterface, InternalInterface, PropInterface
{
	private Task task;
	/* holds all the cached DataViews */
	private Hashtable cacheTable;
	private Vector deletedList;
	private long cacheSize;
	/* The maximum size of the cache */
	protected final static int CACHE_MAX_SIZE = 3000000;

/**
 * Removes the specified DataView that has been cached in the record
 * specified by the cachePos long value.
 * @return boolean true if found and removed.
 */
protected boolean removeDvFromCache(long cachePos, boolean deleted)
{
	Long longObj = new Long(cachePos);
	DataView dv = (DataView) cacheTable.get(longObj);
	
	if (dv != null)
	{
		/* shrink the cache size */
		cacheSize -= dv.getSize() * dv.getCurrRec().getRecSize();	
		
		/* add the stored position to the deleted list only if requested */
		if (deleted)
			deletedList.addElement(new Long(cachePos));
		
		cacheTable.remove(longObj);
		return true;
	}
	else
		return false;
}	
/**
 * Clears the list of deleted positions.
 */
protected void clearDeletedList()
{
	deletedList.removeAllElements();
}
/**
 * Returns true if the task has put the specified record position into the
 * list of deleted records.
 */
protected boolean isDeleted(long dvCachePos)
{
	Long longObj = new Long(dvCachePos);
	// Long.equals compares by value, so a fresh Long finds the stored entry.
	return deletedList.contains(longObj);
}
/**
 * Initiates the cache
 * @param task the task owning this cache
 */
protected DvCache(Task task)
{
	this.task = task;
	/* initial capacity of 100 with a load factor of 0.7 */
	cacheTable = new Hashtable(100, (float) 0.7);
	deletedList = new Vector();
	cacheSize = 0;
}
/**
 * Will return the list of deleted records as a list separated by ","s.
 */
protected String getDeletedListToXML()
{
	String delStr = "";
	
	// For example, [5, 12] gives "5,12". An empty list gives "".
	for (int i = 0;i < deletedList.size();i++)
	{
		if (i != 0)
			delStr += ",";
		
		delStr += ((Long) deletedList.elementAt(i)).toString();
	}
		
	return delStr;
}
/**
 * Will return the position value of the least recently used DataView in the
 * cache, or -1 if the cache is empty.
 */
private long getLeastRecentlyUsedDv()
{
	long currTime;
	long lru, rob_age;
	DataView dv;
	long rob_dvPosVal; // holds index of data view to be robed
	
	currTime = System.currentTimeMillis();
	// Starting below 0 means even an entry used this millisecond can be chosen.
	rob_age = -1;
	rob_dvPosVal = -1;
	Enumeration enm = null;
	
	enm = cacheTable.keys();
		
	while (enm.hasMoreElements())
	{	
		dv = (DataView) cacheTable.get(enm.nextElement());
	
		/* receive the last time the record was used */
		lru = dv.getCacheLRU();
		
		/* calc. it's age  */
		lru = currTime - lru;
		
		/* find the oldest record */
		if (lru > rob_age)
		{
			rob_age = lru;
			// Returns the DataView's own position value, which is also its key in putInCache().
			rob_dvPosVal = dv.getDvPosValue();
		}
	}
	
	return rob_dvPosVal;	
}
/**
 * Returns a copy of the cached DataView at the given position,
 * or null if it is not cached.
 * @return DataView
 */
protected DataView getCachedDataView(long dvPosVal)
{
	DataView dv;
	Long longObj;
	
	/* the probe parm now has the position to look for */
	longObj = new Long(dvPosVal);
	dv = (DataView) cacheTable.get(longObj);
	
	if (dv != null)
	{
		/* don't want changes in taskCache DataView to propagate */
		dv = dv.replicate();
	}
	
	return dv;
}
/**
 * Puts a DataView in the cache table
 * @param dv
 * @return boolean true if successfully stored
 */
protected boolean putInCache(DataView dv)
{
	Long longObj;
	int updateAmt;
	boolean isAdded;
	
	isAdded = false;
	longObj = new Long(dv.getDvPosValue());
	
	updateAmt = dv.getSize() * dv.getCurrRec().getRecSize();
	
	/* set to false as default, record could be too large to cache */
	isAdded = false;
	
	/* too large to be cached at all */
	if (updateAmt > CACHE_MAX_SIZE)
		return isAdded;
	
	/* if it's in the table already, and we need to replace it, free the old space */
	if (cacheTable.get(longObj) != null)
	{
		// The old entry's space is freed before the eviction check, so a replacement does not
		// evict other entries for space it already holds.
		removeDvFromCache(longObj.longValue(), false);
	}
	
	// For example, with 2,900,000 used and 200,000 needed, the oldest entries are evicted until at
	// most 2,800,000 remain.
	while (updateAmt + cacheSize > CACHE_MAX_SIZE)
	{
		removeDvFromCache(getLeastRecentlyUsedDv(), true);		
	}
	
	dv.setCacheLRU();
	// The cache keeps this reference; only getCachedDataView() returns copies.
	cacheTable.put(longObj, dv);
	/* since caching removes this from the deleted list, remove it there */
	deletedList.removeElement(longObj);
	/* increment cacheSize */
	cacheSize += updateAmt;
	isAdded = true;
	
	return isAdded;
}
/**
 * Clears the cache of this task and its sub tasks.
 */
protected void clearCache()
{
	Long cacheKey;
	Enumeration enm;
	
	enm = cacheTable.keys();
	
	while (enm.hasMoreElements())
	{
		cacheKey = (Long) enm.nextElement();
		// Every cleared position is reported as deleted.
		removeDvFromCache(cacheKey.longValue(), true); 
	}
		
	if (task.hasSubTasks())
	{
		TasksTable tasksTbl = task.getSubTasks();
		
		for (int i = 0;i < tasksTbl.getSize();i++)
		{
			Task subTask = tasksTbl.getTask(i);
			DvCache taskCache = subTask.getTaskCache();
			taskCache.clearCache();
		}
	}
	// Runs after this task and all its sub tasks are cleared.
	task.getDataView().setChanged(true);
}

} // end of class
