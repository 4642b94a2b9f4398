package com.caltarex.licensemgr.kernel;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.licensemgr.interfaces.ThroughputListener;
import com.caltarex.licensemgr.utils.CounterRecord;
import com.caltarex.licensemgr.utils.MasterKey;
import com.caltarex.licensemgr.utils.PeakSettings;
import com.caltarex.licensemgr.utils.PxletLicenseHelper;
import com.caltarex.licensemgr.utils.ThroughputLicense;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class manages the throughput regulation. <br>
 * The throughput license contains the average throughput that a component can
 * consume within a peak period.
 */
public class ThroughputMonitor implements Runnable {

	private LicenseMgrImpl licenseMgr;

	/**
	 * Holds the throughputed components and their related ids.
	 */
	private HashMap entries = new HashMap();

	/**
	 * Holds the throughput peak settings.
	 */
	private PeakSettings settings = null;

	/**
	 * Holds the last master key updated.
	 */
	private HashMap markers = new HashMap();

	/**
	 * Holds the FastCache where throughput data, peak settings and licenses are
	 * saved.
	 */
	private FastCache cache;

	/**
	 * Holds the identifier of the FastCache where throughput data, peak
	 * settings and licenses are saved.
	 */
	private int cacheId;

	/**
	 * Holds a flag which indicates if the monitoring is running.
	 */
	private boolean running = false;

	private long startTime = 0;

	private long lastSweep = 0;

	private long sweepCount = 0;

	private long tickCount = 0;

	private Tracer tracer;

	/**
	 * Prepares the monitoring tool with the passed information.
	 * 
	 * @param cache
	 *            the fastcache
	 * @param cacheId
	 *            the cache id
	 * @param PeakSettings
	 *            the peak setting
	 * @param licenseMgr
	 *            the license manager
	 */
	public ThroughputMonitor(FastCache cache, int cacheId,
			PeakSettings PeakSettings, LicenseMgrImpl licenseMgr) {
		this.cache = cache;
		this.cacheId = cacheId;
		this.settings = PeakSettings;
		this.licenseMgr = licenseMgr;
	}

	/**
	 * Adds a monitoring of a component with the given id. See
	 * {@link ThroughputListener} for more details. <br>
	 * 
	 * @param id
	 *            the request identifier
	 * @param componentId
	 *            the component id
	 * @param listener
	 *            the throughput listener of this component.
	 */
	public void track(Integer id, String componentId, ThroughputListener listener) {
		ComponentEntry entry = (ComponentEntry) this.entries.get(componentId);
		if (entry == null) {
			entry = new ComponentEntry(listener, componentId);
			this.entries.put(componentId, entry);
		}
		entry.addId(id);
	}

	/**
	 * Tells if some throughput components are being throughput handled.
	 * 
	 * @return true or false
	 */
	public boolean isTracking() {
		return (this.entries.size() != 0);
	}

	public boolean isRunning() {
		return this.running;
	}

	/**
	 * Removes the monitoring for the given throughput identifier.
	 * 
	 * @param id
	 *            the throughput identifier
	 * @return true or false
	 */
	public synchronized boolean untrack(Integer id) {
		Iterator it = entries.keySet().iterator();
		while (it.hasNext()) {
			String componentId = (String) it.next();
			ComponentEntry entry = (ComponentEntry) this.entries
					.get(componentId);
			if (entry == null) {
				continue;
			}
			ArrayList list = entry.getIds();
			if (list == null) {
				this.entries.remove(componentId);
				continue;
			}
			boolean removed = list.remove(id);

			if (list.size() == 0) {
				it.remove();
			}
			if (removed) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Retrieves the current master key related to the given component id. A
	 * null value is returned if the master key could not be locked, loaded or
	 * saved. If the master key does not exist yet in the fastcache then it is
	 * created there.
	 * 
	 * @param componentId
	 *            the component id
	 * @param license
	 *            the throughput license of the component
	 * @return the master key or null
	 */
	public MasterKey getLicense(String componentId, ThroughputLicense license) {

		/*
		 * Root key
		 */
		String keyID = componentId + "." + "MK";
		MasterKey masterKey = (MasterKey) this.markers.get(keyID);
		int retCode;
		if (masterKey != null) {
			while ((retCode = this.acquireLock(keyID)) == -9) {
				try {
					Thread.sleep(5);
				} catch (Exception e) {}
			}
			if (retCode != 0) {
				this.markers.remove(keyID);
				return null;
			}
			MasterKey currentMasterKey = MasterKey.loadFromCache(componentId,
					this.cache, this.cacheId);

			if (currentMasterKey == null) {
				this.markers.remove(keyID);
				releaseLock(keyID);
				return null;
			}
			if (currentMasterKey.getModifiedTime() == masterKey
					.getModifiedTime()) {
				long currentTime = System.currentTimeMillis();
				masterKey.setModifiedTime(currentTime);

				currentMasterKey.setModifiedTime(currentTime);

				if (currentMasterKey.updateInCache(componentId, cache,
						cacheId) != 0) {
					this.markers.remove(keyID);
					this.releaseLock(keyID);
					return null;
				}

				this.releaseLock(keyID);
				return currentMasterKey;
			}
			else {
				if (isExpired(currentMasterKey)) {
					currentMasterKey.setModifiedTime(System
							.currentTimeMillis());
					if (currentMasterKey.updateInCache(componentId, cache,
							cacheId) != 0) {
						this.markers.remove(keyID);
						this.releaseLock(keyID);
						return null;
					}
					markers.put(keyID, currentMasterKey);
					this.releaseLock(keyID);
					return currentMasterKey;
				}
				else {
					/*
					 * The master key has been updated by another instance.
					 */
					this.markers.remove(keyID);
					this.releaseLock(keyID);
					return null;
				}
			}
		}
		else {

			masterKey = MasterKey.loadFromCache(componentId, this.cache,
					this.cacheId);
			if (masterKey != null) {
				/*
				 * Actually the fastcache structure exists
				 */

				if ((retCode = this.acquireLock(keyID)) != 0) {
					return null;
				}
				if (!isExpired(masterKey)) {
					this.releaseLock(keyID);
					return null;
				}

				masterKey.setModifiedTime(System.currentTimeMillis());
				if (masterKey.updateInCache(componentId, cache, cacheId) != 0) {
					this.releaseLock(keyID);
					return null;
				}
				else {
					markers.put(keyID, masterKey);
					this.releaseLock(keyID);
					return masterKey;
				}
			}
			else {
				/*
				 * The fastcache structure doesn't exist and is created.
				 */
				masterKey = new MasterKey();
				masterKey.reset();
				masterKey.getModifiedTime();

				if (masterKey.saveToCache(componentId, cache, cacheId) != 0) {
					return null;
				}
				else {
					markers.put(keyID, masterKey);
					return masterKey;
				}
			}
		}
	}

	/**
	 * While there is something to monitor, this loop fetches regularely the
	 * number of treated requests for each component now registered, and
	 * correspondingly logs.
	 */
	public void run() {

		this.tracer = TracerManager.getThreadTracer();

		this.running = true;

		while (true) {

			synchronized (this) {
				if (!this.isTracking()) {
					this.running = false;
					return;
				}
			}

			try {
				Thread.sleep(this.settings.getStartTime());
			}
			catch (Exception ex) {}

			Iterator it = this.entries.keySet().iterator();
			while (it.hasNext()) {
				/*
				 * the componentId
				 */
				String componentId = null;

				try {
					componentId = (String) it.next();
				}
				catch (NoSuchElementException ex) {
					continue;
				}
				ComponentEntry entry = (ComponentEntry) this.entries
						.get(componentId);
				if (entry == null) {
					continue;
				}
				ThroughputListener handler = entry.getListener();
				if (handler == null) {
					continue;
				}

				/*
				 * the counterId
				 */
				String counterId = componentId + "." + "ThroughputCounter";

				/*
				 * The counter value stored at the previous pass
				 */
				long lastCounterValue = entry.getCounter();
				int retCode;

				/*
				 * Gets the current counter value from the listener.
				 */
				long counterValue = handler
						.getThroughputCounter(componentId);

				/*
				 * Nothing to do if the counter is 0
				 */
				if (counterValue == 0) {
					continue;
				}

				/*
				 * Requests handled since the previous pass.
				 */
				long counter = counterValue - lastCounterValue;
				if (counter >= 0) {
					entry.setCounter(counterValue);
				}
				else {
					entry.setCounter(0);
					continue;
				}
				ThroughputLicense license = ThroughputLicense.loadFromCache(
						componentId, this.cache, this.cacheId);

				MasterKey masterKey = this.getLicense(componentId, license);
				if (masterKey == null) {
					/*
					 * Counters are stored on the fastcache
					 */
					while ((retCode = acquireLock(counterId)) == -9) {
						try {
							Thread.sleep(100);
						}
						catch (Exception ex) {}
					}
					if (retCode != 0) {
						continue;
					}
					long oldCounter = CounterRecord.loadCounter(counterId,
							this.cache, this.cacheId);
					if (oldCounter != -1) {
						CounterRecord.storeCounter(counterId, counter
								+ oldCounter, this.cache, this.cacheId);
					}
					this.releaseLock(counterId);
					continue;
				}

				String keyId = componentId + "." + "MK";

				while ((retCode = acquireLock(counterId)) == -9) {
					try {
						Thread.sleep(5);
					}
					catch (Exception ex) {}
				}
				if (retCode != 0) {
					continue;
				}

				long oldCounter = CounterRecord.loadCounter(counterId,
						this.cache, this.cacheId);

				if (oldCounter != 0) {
					CounterRecord.storeCounter(counterId, 0, this.cache,
							this.cacheId);
				}
				counter += oldCounter;

				/*
				 * Releases the counter lock
				 */
				this.releaseLock(counterId);

				long peakPeriodStartTime = masterKey.getCreatedTime();
				long currentTime = System.currentTimeMillis();

				if (currentTime - masterKey.getLastUpdated() > this.settings
						.getPeakLevel()) {
					/*
					 * Resets the throughput capabilities of the license.
					 */
					ThroughputLicense.updateLicenseKey(componentId, this.cache,
							this.cacheId, this.licenseMgr);

					/*
					 * Nothing else to be done as we waited a complete peak
					 * level
					 */
					masterKey.setCreatedTime(currentTime);
					masterKey.setLastUpdated(currentTime);
					masterKey.updateInCache(componentId, this.cache,
							this.cacheId);
					this.markers.put(keyId, masterKey);
					continue;
				}

				long elapsDelay = (currentTime - peakPeriodStartTime) / 1000;
				if (elapsDelay == 0) {

					/*
					 * This value cannot be divided
					 */
					continue;
				}

				/*
				 * Float division keeps the fractional part
				 */
				float throughputPerSec = ((float) counter) / elapsDelay;
				Date curDate = new Date(currentTime);
				Date refDate = new Date(peakPeriodStartTime);

				if (this.tracer.isEnabled(6)) {
					this.tracer.log(6, "Found an average of "
							+ throughputPerSec + " request per second for the"
							+ " period: " + refDate + " to: " + curDate
							+ " for component: " + componentId);
				}

				/*
				 * If active check peak period
				 */
				if (masterKey.isActive()) {
					long musts = currentTime - masterKey.getCounter();
					if (musts >= this.settings.getEndTime()) {

						/*
						 * Reached the maximum delay for the peak period.
						 */
						if (this.tracer.isEnabled(6)) {
							this.tracer
									.log(6,
											"Peak period is over for component: "
													+ componentId);
						}
						if (!license.hasLastUsed()) {

							if (!masterKey.isLocked()
									&& (throughputPerSec <= license
											.getTolerancePeakLevel())) {

								int counts = license.getValidityPeriod();
								if (counts >= license.getBusinessPeakCredit()) {
									counts = license.getBonusCredit();
									if (license.getBonusCredit() >= license
											.getTolerancePeakCredit()) {
										this.onCreditsExhausted(componentId,
												license);
									}
									else {
										/*
										 * Sends an alarm
										 */
										String msg = "All business peak credits consumed, consuming"
												+ " one tolerance peak credit for component: "
												+ componentId
												+ ". Consumed tolerance"
												+ " credits: "
												+ (counts + 1)
												+ "/"
												+ license
														.getTolerancePeakCredit();
										if (this.tracer
												.isEnabled(6)) {
											this.tracer.log(6, msg);
										}
										this.licenseMgr.sendAlarm(msg, 1);
										license.setBonusCredit(counts + 1);
									}
								}
								else {
									String msg = "Consuming one business peak credit for component: "
											+ componentId
											+ ". "
											+ "Consumed business credits: "
											+ (counts + 1)
											+ "/"
											+ license.getBusinessPeakCredit();
									if (this.tracer.isEnabled(6)) {
										this.tracer.log(6, msg);
									}
									this.licenseMgr.sendAlarm(msg, 1);
									license.setValidityPeriod(counts + 1);
								}
							}
							else {
								/*
								 * Tolerance peak has been reached
								 */
								int counts = license.getBonusCredit();
								if (license.getBonusCredit() >= license
										.getTolerancePeakCredit()) {
									this.onCreditsExhausted(componentId,
											license);
								}
								else {
									/*
									 * Sends an alarm
									 */
									String msg = "Consuming one tolerance peak credit for"
											+ " component: "
											+ componentId
											+ ". Consumed tolerance credits: "
											+ (counts + 1)
											+ "/"
											+ license.getTolerancePeakCredit();
									if (this.tracer.isEnabled(6)) {
										this.tracer.log(6, msg);
									}
									this.licenseMgr.sendAlarm(msg, 1);
									license.setBonusCredit(counts + 1);
								}
							}
							license.updateInCache(componentId, this.cache,
									cacheId);
						}
						else {
							/*
							 * It is a suspension before a deletion
							 */

							if (!masterKey.isLocked()
									&& (throughputPerSec <= license
											.getTolerancePeakLevel())) {

								/*
								 * Sends an alarm No more credits
								 */
								String msg = "Reached business peak. Credits are"
										+ " over, license will expire soon for"
										+ " component: " + componentId;
								if (this.tracer.isEnabled(6)) {
									this.tracer.log(6, msg);
								}
								this.licenseMgr.sendAlarm(msg, 2);
							}
							else {
								/*
								 * Sends an alarm No more credits
								 */
								String msg = "Reached tolerance peak. Credits"
										+ " are over, license will expire soon"
										+ " for component: " + componentId;
								if (this.tracer.isEnabled(6)) {
									this.tracer.log(6, msg);
								}
								this.licenseMgr.sendAlarm(msg, 2);
							}
						}

						masterKey.clearState();
					}
					else {

						/*
						 * Bellow peak period delay
						 */
						if (throughputPerSec > license
								.getTolerancePeakLevel()) {

							/*
							 * Marks the master key as locked.
							 */
							if (this.tracer.isEnabled(6)) {
								this.tracer
										.log(6,
												"Reached tolerance peak into" +
												" peak period for component:" +
												" " + componentId);
							}
							masterKey.setLocked(true);
						}
						else if (throughputPerSec > license
								.getBusinessPeakLevel()) {

							if (this.tracer.isEnabled(6)) {
								this.tracer.log(6,
										"Reached business peak into peak period"
												+ " for component: "
												+ componentId);
							}
						}
					}
				}
				else {

					if (throughputPerSec > license.getBusinessPeakLevel()) {

						if (this.tracer.isEnabled(6)) {
							this.tracer.log(6,
									"Entering into peak period for component: "
											+ componentId);
						}
						/*
						 * Reaches the business peak
						 */
						masterKey.setActive(true);
						masterKey.setCounter(currentTime);

						if (throughputPerSec > license.getTolerancePeakLevel()) {

							if (this.tracer.isEnabled(6)) {
								this.tracer
										.log(6,
												"Reached tolerance peak for"
														+ " component: "
														+ componentId);
							}

							masterKey.setLocked(true);

							int counts = license.getBonusCredit();

							if (counts >= license.getTolerancePeakCredit()) {
								this.onCreditsExhausted(componentId, license);

								if (this.tracer.isEnabled(4)) {
									this.tracer
											.log(4,
													"All tolerance credits"
															+ " are over for component: "
															+ componentId);
								}
							}
						}
						else {
							/*
							 * The business peak has been reached
							 */

							if (this.tracer.isEnabled(6)) {
								this.tracer.log(6,
										"Reached business peak for"
												+ " component: "
												+ componentId);
							}

							/*
							 * If all business credits has been consumed and
							 * that the tolerance credits count has reached its
							 * limit as well, then a deletion is started.
							 */

							if (license.getValidityPeriod() >= license
									.getBusinessPeakCredit()) {
								if (license.getBonusCredit() >= license
										.getTolerancePeakCredit()) {
									this.onCreditsExhausted(componentId,
											license);
								}
							}
						}
					}
				}

				/*
				 * Stores the master key with the new start time
				 */
				masterKey.setCreatedTime(currentTime);
				masterKey.updateInCache(componentId, this.cache, this.cacheId);
				this.markers.put(keyId, masterKey);
			}
		}
	}

	/**
	 * Uniformizes lock/unlock.
	 * 
	 * @param lock_type
	 *            the cache identifier passed to the lock
	 * @param id
	 *            the key to lock or unlock
	 * @param lock
	 *            true to lock, false to unlock
	 * @return the return code
	 */
	private int doLock(int lock_type, String id, boolean lock) {
		if (this.cache == null || id == null) {
			return -24;
		}
		byte[] keyb = id.getBytes();
		if (keyb == null || keyb.length == 0) {
			return -4;
		}
		try {
			this.cache.lock(lock_type, keyb, lock);
		}
		catch (FastCacheException ex) {
			return ex.getCode();
		}
		return 0;
	}

	/**
	 * Locks the id.
	 * 
	 * @param id
	 *            the key to lock
	 * @return the return code
	 */
	private int acquireLock(String id) {
		return doLock(this.cacheId, id, true);
	}

	/**
	 * Unlocks the id.
	 * 
	 * @param id
	 *            the key to unlock
	 * @return the return code
	 */
	private int releaseLock(String id) {
		return doLock(this.cacheId, id, false);
	}

	public boolean isExpired(MasterKey masterKey) {
		long musts = System.currentTimeMillis() - masterKey.getModifiedTime();
		if (musts > 2L * this.settings.getStartTime()) {
			return true;
		}
		return false;
	}

	/**
	 * Handles "All peak credits exhausted" event: sends an alarm and removes
	 * the throughput validity entry or sets its expiry delay.
	 */
	private void onCreditsExhausted(String componentId,
			ThroughputLicense license) {

		if (license.hasLastUsed()) {
			return;
		}

		if (componentId == null) {
			return;
		}

		String id = componentId + "." + "ThroughputValidity";
		byte[] keyb = id.getBytes();
		if (keyb == null && keyb.length == 0) {
			return;
		}
		try {
			long timeStamp = System.currentTimeMillis();

			/*
			 * Rule: with no validity period the validity entry is removed
			 * immediately
			 */
			int validityPeriod = this.settings.getCredit();

			StringBuffer buff = new StringBuffer();
			buff.append("All credits of throughput license of component with id: ")
					.append(componentId)
					.append(" and class: ")
					.append(PxletLicenseHelper
							.getClassNameForComponantId(componentId))
					.append(" have been consumed. License will expire in ")
					.append(validityPeriod).append(" seconds");
			String msg = buff.toString();

			/*
			 * Sends an alarm
			 */
			this.licenseMgr.sendAlarm(msg, 2);

			if (validityPeriod == 0) {
				/*
				 * An immediate removal has to be done
				 */
				this.cache.remove(this.cacheId, keyb);
				if (this.tracer.isEnabled(4)) {
					this.tracer.log(4, msg);
				}
				license.setLastUsed(timeStamp);
				license.updateInCache(componentId, this.cache, this.cacheId);
			}
			else {
				/*
				 * Updates the validity entry with the expiry delay
				 */
				this.cache.update(this.cacheId, keyb, Long
						.toString(timeStamp).getBytes(), validityPeriod, true);
				if (this.tracer.isEnabled(4)) {
					this.tracer.log(4, msg);
				}
				license.setLastUsed(timeStamp);
				/*
				 * Really needed to disable consecutive notification
				 */
				license.updateInCache(componentId, this.cache, this.cacheId);
			}
		}
		catch (FastCacheException ex) {
			String msg = "An exception occured while handling all tolerance peak"
					+ " consumed event for component: " + componentId + ": "
					+ ex.getMessage();
			if (this.tracer.isEnabled(4)) {
				this.tracer.log(4, msg);
			}
		}
	}

	private class ComponentEntry {

		/**
		 * Holds the throughput listener of the component.
		 */
		private ThroughputListener listener;

		/**
		 * Holds the treated ids
		 */
		private ArrayList ids;

		/**
		 * Holds the counter value read at the previous pass.
		 */
		private long counter;

		private ComponentEntry(ThroughputListener listener, String componentId) {
			this.listener = listener;
			this.ids = new ArrayList();
			this.counter = 0;
		}

		private void addId(Integer id) {
			this.ids.add(id);
		}

		private ArrayList getIds() {
			return this.ids;
		}

		private boolean removeId(Integer id) {
			return this.ids.remove(id);
		}

		private ThroughputListener getListener() {
			return this.listener;
		}

		private long getCounter() {
			return this.counter;
		}

		private void setCounter(long counter) {
			this.counter = counter;
		}
	}
}
