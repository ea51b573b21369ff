package net.brarara.util;

import de.elbevia.base.db.CcKeyValueDataFactory;
import de.elbevia.base.db.CcKeyValueDatabase;
import de.elbevia.base.db.CcKeyValueDatabaseEnabled;
import de.elbevia.base.db.CcKeyValueDatabaseFactory;

import java.io.File;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * FIFO-Queue for non-persistent or persistent data.
 */
public class GenFIFOQueue implements Serializable {
	
	private Object[] queue;
	private int capacity;
	
	/** Number of elements in queue */
	private int size;
	
	/**
	 * head is the next write slot and tail the next read slot; both wrap modulo capacity, so head
	 * equals tail both when empty and when full and only size tells them apart.
	 */
	private int head;
	private int tail;

	/** data file. If set queue data is persisted after every modification */
	private transient File dataFile = null;
	
	/** Key value db name for storing queue data */
	private transient File keyValueDbName = null;
	
	/** PERSTORAGE Key value db for storing queue data */
	private transient  CcKeyValueDatabase<CcKeyValueDatabaseEnabled> ccKeyValueDatabase = null;
	
	/** PERSTORAGE Factory to create data records for keyValueDb */
	private transient CcKeyValueDataFactory ccKeyValueDataFactory = null;
	
	
	/**
	 * Constructor.
	 * @param myMaxElements Max. number of objects to be buffered. Values <= 0 are set to 1.
	 */
	public GenFIFOQueue(int myMaxElements) {
		// A zero or negative capacity would make the modulo in the index arithmetic divide by
		// zero, so it is raised to 1.
		this.capacity = (myMaxElements > 0) ? myMaxElements : 1;
		queue = new Object[capacity];
		head = 0;
		tail = 0;
		size = 0;
	}

	
	/**
	 * Activates a generic persistent key value storage for queue data. If db already contains data 
	 * for queue, the data is loaded into the queue.<br>
	 * If db contains no data, an existing db file is deleted and the db is reopened.
	 * 
	 * @param keyValueDbName Name of key value db
	 * @param ccKeyValueDataFactory Factory to create data records for key value db
	 * @throws Exception 
	 * 
	 */
	@SuppressWarnings("unchecked")
	public void activateKeyValueDb(File keyValueDbName, CcKeyValueDataFactory ccKeyValueDataFactory) throws Exception {
		
		// A second activation without close() is rejected so the open database handle is not
		// overwritten and leaked.
		if ( this.ccKeyValueDatabase != null ) throw new Exception("CcKeyValueDatabase still active! Name="+this.keyValueDbName+"  class="+ccKeyValueDataFactory.getDataRecordClass()+"  db="+ccKeyValueDatabase); 

		this.keyValueDbName = keyValueDbName;
		this.ccKeyValueDataFactory = ccKeyValueDataFactory;
		
		// The database is created before any key is read; activating after load() would let load()
		// call putData on a null database.
		this.ccKeyValueDatabase = CcKeyValueDatabaseFactory.createKeyValueDatabase(3, true);
		
		this.ccKeyValueDatabase.open(this.keyValueDbName, ccKeyValueDataFactory);
		
		long[] keys = this.ccKeyValueDatabase.getAllKeys();
		
		GenLog.dumpInfoMessage("open db ok. count keys="+(keys != null ? keys.length : "null"));
			
		// When the database was empty the keys stay empty or null here; the sort below needs a
		// non-null array, so a null is replaced by an empty one.
		if (keys == null || keys.length == 0) {
		// if there are no keys, an existing db file is deleted and the db is reopened
			File dbFile = this.ccKeyValueDatabase.getDbFile(this.keyValueDbName);
			if (dbFile != null && dbFile.exists()) {
				if (GenLog.isTracelevel(3)) {
					GenLog.dumpInfoMessage("GenFIFOQueue.activateKeyValueDb: empty db. Delete old file " + dbFile + " and create new db with name " + this.keyValueDbName);
				}
				// delete db file and reopen
				this.ccKeyValueDatabase.close();

				if (!dbFile.delete()) {
					GenLog.dumpErrorMessage("delete db file not successful! file=" + dbFile);
				} else {
					GenLog.dumpInfoMessage("delete db file ok. file=" + dbFile);
				}
				
				this.ccKeyValueDatabase = CcKeyValueDatabaseFactory.createKeyValueDatabase(3, true);
				
				this.ccKeyValueDatabase.open(this.keyValueDbName, ccKeyValueDataFactory);
				
				keys = this.ccKeyValueDatabase.getAllKeys();
				GenLog.dumpInfoMessage("reopen db ok. count keys=" + (keys != null ? keys.length : "null"));
			}
		}
		if (keys == null) {
			keys = new long[0];
		}
		

		// sort keys for db objects
		Arrays.sort(keys);
		
		// process data
		CcKeyValueDatabaseEnabled cckvdEnabled;
		for (int i=0; i < keys.length; i++) {				
			
			cckvdEnabled = this.ccKeyValueDatabase.getData(keys[i]);

			// The id is set from the key so removeInternal can later delete the matching record.
			cckvdEnabled.setKeyValDbId(keys[i]);
			
			// using local method because we dont want to store
			// already persistent data records in db again...
			this.addInternal(cckvdEnabled);
		}
		
	}
	
	/**
	 * Close key value db
	 */
	public void close() {
		if (this.ccKeyValueDatabase != null)
			try {
				this.ccKeyValueDatabase.close();
			} catch (Exception e) {
				GenLog.dumpException(e, "GenFIFOQueue.close", false, false);
				// The field is cleared in finally even when close fails, so a later
				// activateKeyValueDb is allowed.
				throw new RuntimeException(e);
			} finally {
				this.ccKeyValueDatabase = null;
			}

	}


	/**
	 * Loads persistent queue from given file and sets given file to be
	 * the data store for changes of queue.
	 * @param dataFileName Name of data file
	 * @throws Exception
	 */
	synchronized public void load(File dataFileName) throws Exception {
		load(dataFileName, true);
	}
		
	/**
	 * Loads persistent queue from given file and sets given file to be
	 * the data store for changes of queue if fileIsPersistent is set.
	 * @param dataFileName Name of data file
	 * @throws Exception
	 */
	synchronized public void load(File dataFileName, boolean fileIsPersistent) throws Exception {

		if (fileIsPersistent) {
			// With fileIsPersistent false the file is only read and later changes are not written
			// back to it.
			this.dataFile = dataFileName;
		}
		else
			this.dataFile = null;
		
		if (dataFileName != null && dataFileName.exists()) {

			GenFIFOQueue genQueue = null;

			try {
				genQueue = (GenFIFOQueue) FileUtil.readObjectFromFile(dataFileName);
			} catch (InvalidClassException e ) {
				GenLog.dumpException(e);
				File newFile = new File(dataFileName.getAbsolutePath() + ".old");
				if ( newFile.exists() ) newFile.delete();
				dataFileName.renameTo(newFile);
				return;
			}

			
			// The array is taken over together with its capacity, so the modulo arithmetic
			// matches the saved array.
			this.queue = genQueue.queue;
			this.capacity = genQueue.capacity;
			
			size = genQueue.size;
			head = genQueue.head;
			tail = genQueue.tail;

			// if queue contains persistent data, persist data in new db
			if (keyValueDbName != null) {
				
				boolean dataIsDirty = false;
				
				Object[] data = genQueue.getAll();
				
				GenLog.dumpFormattedMessage("GenFIFOQueue.load: migrate "+data.length+" entries from file "+dataFileName+" to key value db " + this.keyValueDbName);

				for (int i=0; i<data.length; i++) {
					if ( data[i] instanceof CcKeyValueDatabaseEnabled ) {
						
						this.ccKeyValueDatabase.putData((CcKeyValueDatabaseEnabled)data[i]);
						dataIsDirty = true;
						
					} else {
						GenLog.dumpErrorMessage("Not instance of CcKeyValueDatabaseEnabled" + data[i] );
					}
				}
				
				if ( dataIsDirty ) {
					this.ccKeyValueDatabase.commit();
				}
				
				boolean dataFileDeleteResult = dataFileName.delete();
				
				GenLog.dumpFormattedMessage("GenFIFOQueue.load: migrate ok. File deleted. Result="+dataFileDeleteResult);
			}
		}
	}


	/**
	 * Persists queue data to current data-file if defined. Otherwise 
	 * no persistence is given.
	 */
	synchronized public void save() {
		save(this.dataFile);
	}

	
	/**
	 * Persists queue data to given data-file if defined and no
	 * key value db is used. Otherwise no persistence is given.
	 */
	synchronized public void save(File dataFile) {
		
		// While a key value store name is set, file saving is skipped because every add and remove
		// is stored in the database instead.
		if (dataFile != null && keyValueDbName == null) {
			
			try {
				// The whole queue object is serialized; the transient fields are left out, so a
				// reloaded queue has no file or database attached.
				FileUtil.writeObjectToFileSecured(dataFile, this);	
			} catch (Exception e) {
				GenLog.dumpException(e);					
			}
			
		}
	}

	
	/**
	 * Returns max. queue elements
	 * @return
	 */
	public int getCapacity() {
		return capacity;
	}

	/**
	 * Returns number of elements currently buffered in queue
	 * @return Number of elements currently in queue
	 */
	synchronized public int getSize() {
		return size;
	}

	/**
	 * Returns 'true' if queue is empty
	 */
	synchronized public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Returns 'true' if queue is full
	 * @return
	 */
	
	synchronized public boolean isFull() {
		return size == capacity;
	}

	/**
	 * Adds element if queue has space. If not 
	 * the method is blocked until there's enough 
	 * space.
	 * Saves queue to data-file after adding object.
	 * @param data object to be added
	 * @throws InterruptedException
	 */
	synchronized public void add(Object data) throws InterruptedException {
		
		// The element is first stored in memory, blocking while full; persistence follows, and
		// failures there are only logged, not thrown.
		addInternal(data);
		
		if ( ccKeyValueDatabase != null ) {
			
			if ( data instanceof CcKeyValueDatabaseEnabled ) {
				try  {
					
					this.ccKeyValueDatabase.putData((CcKeyValueDatabaseEnabled)data);
					this.ccKeyValueDatabase.commit();
					if ( GenLog.isTracelevel(4) ) GenLog.dumpDebugMessage("GenFIFOQueue.add: putData and commit ok");
				} catch (Exception e) {
					GenLog.dumpException(e);
				}
				
			} else 
				GenLog.dumpErrorMessage("obj not instance of CcKeyValueDatabaseEnabled! obj="+data);
			
		} else {

			save();
		}
		
		// Wakes threads blocked in remove, peek or the wait methods, since all share this monitor.
		notifyAll();
		
	}

	/**
	 * Adds element if queue has space. If not
	 * the method is blocked until there's enough 
	 * space. Does not persist the queue.
	 * @param data object to be added
	 * @throws InterruptedException
	 */
	private void addInternal(Object data) throws InterruptedException {
		
		waitWhileFull();
		
		queue[head] = data;
		head = (head + 1) % capacity;
		
		size++;

	}


	/**
	 * Adds element if queue has space. If not
	 * Exception is thrown if queue already contains to many elements (factor*Queue-Size).
	 * Saves queue to data-file after adding object.
	 * @param data Object to be added
	 * @throws GenFIFOQueueFullException
	 * @throws InterruptedException
	 */
	synchronized public void addOrThrowIfNearlyFull(Object data, double factor) throws GenFIFOQueueFullException, InterruptedException {

		// The factor scales the threshold; for example capacity 10 and factor 0.8 reject the add
		// when 8 elements are already queued.
		if ((size + 1) > (capacity * factor))
			throw new GenFIFOQueueFullException("queue nearly full! size=" + size + " capacity=" + capacity + " factor=" + factor);

		add(data);
	}

	/**
	 * Adds element if queue has space. If not
	 * Exception is thrown. Saves queue to data-file after adding object.
	 * @param data Object to be added
	 * @throws GenFIFOQueueFullException
	 * @throws InterruptedException
	 */
	synchronized public void addOrThrowIfFull(Object data) throws GenFIFOQueueFullException, InterruptedException {

		if (isFull())
			throw new GenFIFOQueueFullException("queue full! size=" + size + " capacity=" + capacity);

		add(data);
	}


	/**
	 * The given arr of objects is added.
	 * @param data data-arr
	 * @throws InterruptedException
	 */
	synchronized public void addEach(Object[] data) throws InterruptedException {

		// Each element is stored and persisted on its own; an interrupt partway leaves the earlier
		// ones queued.
		for (int i=0; i<data.length; i++) {
			add(data[i]);
		}
	}

	/**
	 * Removes first object of queue. If queue is empty, 
	 * the method is blocked until something is put in 
	 * next time. 
	 * Saves queue to data-file after removing object.
	 * @return first object of queue.
	 * @throws InterruptedException
	 */
	synchronized public Object remove() throws InterruptedException {

		waitWhileEmpty();
		return removeInternal();

	}
	
	
	/**
	 * Removes first object of queue. If queue is empty, 
	 * the method returns 'null' after given timeout is
	 * reached. 
	 * Saves queue to data-file after removing object.
	 * @param timeout timeout in milliseconds. If '0', 
	 * the method waits until there's data
	 * @return Object or 'null'
	 * @throws InterruptedException
	 */
	
	synchronized public Object remove(long timeout) throws InterruptedException {
		
		// This waits only once; a notify from another change, or a spurious wakeup, can return
		// while still empty, so emptiness is checked again.
		waitWhileEmpty(timeout);
		
		if (isEmpty()) {
			return null;
		}
		
		 
		return removeInternal();
 
	}

	
	/**
	 * Callers must make sure the queue is not empty, otherwise size goes negative and a null is
	 * returned.
	 */
	private Object removeInternal()  {
	
		Object data;
		
		data = queue[tail];
		// The slot is cleared so the queue no longer holds a reference to the removed object.
		queue[tail] = null;
		tail = (tail + 1) % capacity;

		size--;
		
		if ( ccKeyValueDatabase != null ) {
			if ( data instanceof CcKeyValueDatabaseEnabled ) {
				try {
					// Deletion uses the id set during activation; objects added later rely on
					// putData to have set it.
					this.ccKeyValueDatabase.deleteData(((CcKeyValueDatabaseEnabled)data).getKeyValDbId());
					this.ccKeyValueDatabase.commit();
				} catch (Exception e) {
					GenLog.dumpException(e);
				}	
			} else GenLog.dumpErrorMessage("obj not instance of CcKeyValueDatabaseEnabled! obj="+data);
		} else {
			save();
		}
		
		notifyAll();
	
		return data;
		
	}

	
	/**
	 * Returns first object of queue. If queue is empty, 
	 * the method is blocked until something is put in 
	 * next time. Queue-data is not modified.
	 * @return first object of queue.
	 * @throws InterruptedException 
	 */
	synchronized public Object peek() throws InterruptedException {

		waitWhileEmpty();
		
		return peekInternal();
	}

	
	
	/**
	 * Returns first object of queue. If queue is empty, 
	 * the method returns 'null' after given timeout is
	 * reached. Queue-data is not modified.
	 * @param timeout timeout in milliseconds. If '0', 
	 * the method waits until there's data
	 * @return first object of queue or 'null'.
	 * @throws InterruptedException 
	 */
	synchronized public Object peek(long timeout) throws InterruptedException {
		
		waitWhileEmpty(timeout);
		
		if (isEmpty()) {
			return null;
		}
		return peekInternal();
		
	}
	
	private Object peekInternal()  {
			
		return queue[tail];
		
	}

	/**
	 * Returns all data currently buffered in queue
	 * @return Arr of data
	 */
	synchronized public Object[] getAll() throws InterruptedException {

		Object[] result = new Object[size];
		int pos = tail;
		for (int i=0; i<result.length; i++) {
			result[i] = queue[pos];
			pos = (pos + 1) % capacity;
		}
		return result;
	}

	/**
	 * Returns the first $count data of buffered queue. If queue
	 * length is smaller than $count, the returned array only
	 * contains the buffered entries
	 * @return Arr of data
	 */
	@SuppressWarnings("unchecked")
	synchronized public Object[] getAll(int count) throws InterruptedException {

		// using *keyValueDbEnabled data type forces creation of subclass objects
		Object[] result = (Object[])Array.newInstance(ccKeyValueDataFactory != null ? ccKeyValueDataFactory.getDataRecordClass() : Object.class, Math.min(count, size));
		int pos = tail;
		for (int i=0; i<result.length; i++) {
			result[i] = queue[pos];
			pos = (pos + 1) % capacity;
		}
		return result;
	}

	
	
	/**
	 * Removes all data currently buffered in queue
	 * Saves queue after removing data
	 * @return Arr of removed data
	 * @throws InterruptedException
	 */
	synchronized public Object[] removeAll() throws InterruptedException {

		Object[] result = new Object[size];
		// The count is fixed beforehand, so each remove() finds an element and never blocks.
		for (int i=0; i<result.length; i++) {
			result[i] = remove();
		}
		return result;
	}

	
	/**
	 * Removes all contained elements and stores them in given object-arr
	 * if arr is big enough.
	 * If object-arr is too small, the removed elements are
	 * returned in new object-arr of the same component type.
	 * @param replaceInThisArr Arr to store the removed elements in
	 * @return Arr of removed elements
	 * @throws InterruptedException
	 */
	synchronized public Object[] removeAll(Object[] replaceInThisArr) throws InterruptedException {

		
		int localSize = size;
		
		// A new array of the same component type is made only when the given one is too small; a
		// larger one keeps its extra slots untouched.
		if (replaceInThisArr.length < localSize) {
			// local objcount > ext. objcount
			replaceInThisArr = (Object[])Array.newInstance(
					replaceInThisArr.getClass().getComponentType(), size);
		}
		
		for (int i=0; i<replaceInThisArr.length && i < localSize; i++) {
			replaceInThisArr[i] = remove();
		}

		return replaceInThisArr;
	}

	
	
	/**
	 * Removes $n objects from Queue.
	 * @param countObjectsToRemove
	 * @return
	 * @throws InterruptedException
	 * @throws IllegalArgumentException
	 */
	@SuppressWarnings("unchecked")
	synchronized public Object[] removeObjects(int countObjectsToRemove) throws InterruptedException, IllegalArgumentException {

		Class c = ccKeyValueDataFactory != null ? ccKeyValueDataFactory.getDataRecordClass() : Object.class;
		
		// Asking for more than is queued fails at once instead of blocking inside remove().
		if ( size < countObjectsToRemove )
			throw new IllegalArgumentException("size=" + size + "  <  countObjectsToRemove=" + countObjectsToRemove);
		
		Object[] result = (Object[])Array
				.newInstance(c, countObjectsToRemove);
		for (int i=0; i < result.length; i++) {
			result[i] = remove();
		}
		return result;
	}
	

	/**
	 * Waits until queue contains at least one element
	 * and removes all elements. Saves queue after 
	 * removing data
	 * @return Arr of removed data
	 * @throws InterruptedException
	 */
	synchronized public Object[] removeAtLeastOne() throws InterruptedException {

		waitWhileEmpty();
		return removeAll();
	}

	/**
	 * The method waits until there are no more elements in queue.
	 * If given timeout is reached before queue gets empty, the method returns.
	 * Otherwise queue is now really empty and the method is resumed.
	 * @param timeout In milliseconds. If 0, the method waits until queue is empty
	 * @return 'true' the list is empty after timeout else 'false'
	 * @throws InterruptedException
	 */
	synchronized public boolean waitUntilEmpty(long timeout) throws InterruptedException {
		
		if (	timeout == 0) {
			
			waitUntilEmpty();
			return true;
			
		} else {
			
			// The remaining time is recomputed after each wakeup so that spurious or unrelated
			// notifies do not extend the total wait.
			long stopWaition = System.currentTimeMillis() + timeout;
			long toWait = timeout;
			
			while (!isEmpty() && toWait > 0) {
				wait(toWait);
				long currentMillis = System.currentTimeMillis();
				toWait = stopWaition - currentMillis;
			}
			
			return isEmpty();
		}
		
	}

	
	/**
	 * The method waits until there are no more elements in queue.
	 * The method is resumed as soon as queue is empty.
	 * @throws InterruptedException
	 */
	synchronized public void waitUntilEmpty() throws InterruptedException {
		
		while (!isEmpty())
			wait();
		
	}

	/**
	 * The method waits while queue is empty. As soon as it 
	 * contains at least one element, the method is resumed
	 * @throws InterruptedException
	 */
	synchronized public void waitWhileEmpty() throws InterruptedException {
		while (isEmpty())
			wait();
	}
	
	/**
	 * The method waits once while queue is empty. It is resumed when
	 * the queue is modified or the given timeout is reached.
	 * @param timeout In milliseconds. If 0, the method waits until the queue is modified.
	 * @throws InterruptedException
	 */
	synchronized public void waitWhileEmpty(long timeout) throws InterruptedException {
		
		if (isEmpty()) {
			// A timeout of 0 waits with no limit, as Object.wait(0) does.
			wait(timeout);
		}
		
	}
	

	
	/**
	 * The method waits until queue is full. As soon as it 
	 * is full, the method is resumed
	 * @throws InterruptedException
	 */
	synchronized public void waitUntilFull() throws InterruptedException {
		
		while (!isFull())
			wait();
	}
	
	/**
	 * The method waits while queue is full. As soon as it 
	 * has space again, the method is resumed
	 * @throws InterruptedException
	 */
	synchronized public void waitWhileFull() throws InterruptedException {
		
		while (isFull())
			wait();
		
	}
	

}
