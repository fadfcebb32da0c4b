package browserClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client-side view of one task's records: a window of rows received from the server in chunks, a
 * cursor on the current record, a snapshot of it before editing, and a table of modified records
 * that buildXML sends and then empties.
 */
public class DataView implements ConstInterface, InternalInterface,
												PropInterface, Cloneable {
	private static final char CHUNK_DV_TOP 						='T';
	private static final char CHUNK_DV_BOTTOM 					='B';
	private static final char CHUNK_CACHE_PREV 					='P';
	private static final char CHUNK_CACHE_NEXT 					='N';

	private static final char TRANS_STAT_NONE 					='\0';
	private static final char TRANS_STAT_OPENED 				='O';
	private static final char TRANS_STAT_CLOSED 				='C';

	private static final char COMPUTE_NEWREC_ON_SERVER 			='S';
	private static final char COMPUTE_NEWREC_ON_CLIENT 			='C';
	private static final char COMPUTE_NEWREC_ON_UNKNOWN 		='U';
	private static final char COMPUTE_FLUSH_UPDATES 			='H';

	private static final char RECOVERY_NONE 					='\0';
	private static final char RECOVERY_ROLLBACK 				='R';
	private static final char RECOVERY_RETRY 					='T';

	private static final char RECOVERY_ACT_BEGIN_TABLE 			='T';
	private static final char RECOVERY_ACT_CANCEL 				='C';
	private static final char RECOVERY_ACT_MOVE_DIRECTION_BEGIN ='B';
	private static final char RECOVERY_ACT_BEGIN_SCREEN 		='S';
	private static final char RECOVERY_ACT_NONE 				='N';

	private static final char UNKNOWN_RCMPS_FOUND 				='Y';
	private static final char UNKNOWN_RCMPS_NOT_FOUND 			='N';
	private static final char UNKNOWN_RCMPS_NOT_INITED 			='M';
	
	private static final String END_DV_TAG	= "</" + "dataview" + ">";

	private int rmSize;
	private int rmIdx;
	private char computeBy;
	
	private boolean flushUpdates;
	
	private int currRecId;
	private int currRecIdx;
	private int topRecId;
	private Record currRec;
	private Record original;
	private Record prevCurrRec;
	private FieldsTable fieldsTab;
	private RecordsTable 		recordsTab;
	private RecordsTable modifiedRecordsTab;
	private boolean includesFirst;
	private boolean includesLast;
	private char insertAt = ' ';
	private int lastCreatedRecId = 0;

	private Task task = null;
	private Hashtable dcVals = new Hashtable();
	private char recovery = RECOVERY_NONE;
	private char pendingRecovery = RECOVERY_ACT_NONE;

	private boolean hasMainTable = true;
	private int chunkSize = 30;

	private boolean firstDv = true;
	private long lastSessionCount = Long.MIN_VALUE;
	private boolean skipParsing = false;
	private char unknownRcmp = UNKNOWN_RCMPS_NOT_INITED;
	private boolean transCleared =false;
	private long dvPosValue;
	private long cacheLRUTimeStamp;

	private int locateFirstRec = -1;

	private boolean changed = false;

	private final ClientManager clientManager;
	private final EventsManager eventsManager;
	private final XMLparser xmlParser;

	protected long getCacheLRU() {
		return cacheLRUTimeStamp;
	}

	protected void setCurrRecByIdx(int currRecIdx, boolean checkEvents,
								boolean noCurrent, boolean compute)
								throws RecordOutOfDataViewException {
		Record recToCheck;
		boolean canFetchLocally = false;

		//
		//Check if wanted record is out of DV bounds
		//
		int count = recordsTab.getSize();
		int lastRecIdx = count-1;

		// Integer.MIN_VALUE asks for the first record and Integer.MAX_VALUE for the last. If that
		// end has not been loaded, the chunk is fetched and the call repeats with checkEvents
		// false, because fetchChunkFromServer has already run the record-suffix event.
		if (currRecIdx == Integer.MIN_VALUE) {
			if (!includesFirst) {
				fetchChunkFromServer(CHUNK_DV_TOP, checkEvents);
				setCurrRecByIdx(currRecIdx, false, noCurrent, compute);
				return;
			} else if (this.currRecIdx >= 0 || this.currRecIdx == Integer.MIN_VALUE) {
				canFetchLocally = true;
				currRecIdx = 0;
			} else {
				throw new RecordOutOfDataViewException(CHUNK_DV_TOP);
			}
		} else if (currRecIdx == Integer.MAX_VALUE) {
			if (!includesLast)	{
				fetchChunkFromServer(CHUNK_DV_BOTTOM, checkEvents);
				// Checked again after the fetch: if the bottom chunk still does not include the
				// last record, this throws rather than recursing.
				if (!includesLast) {
					throw new RecordOutOfDataViewException(CHUNK_DV_BOTTOM);
				} else {
					setCurrRecByIdx(currRecIdx, false, noCurrent, compute);
					return;
				}
			} else if (this.currRecIdx <= lastRecIdx) {
				canFetchLocally = true;
				currRecIdx = lastRecIdx;
			} else {
				throw new RecordOutOfDataViewException(CHUNK_DV_BOTTOM);
			}
		} else {
			// A negative index means "that many rows above the first loaded record". When the top
			// is already loaded there is nothing above, so it throws.
			if (currRecIdx < 0) {
				if (includesFirst)	{
					throw new RecordOutOfDataViewException(CHUNK_DV_TOP);
				} else {
					// The old first record is used to re-anchor after the previous chunk is
					// prepended. For example, asking for -1 when the fetch places the old first
					// record at index 30 moves to index 29.
					Record oldFirstRec = recordsTab.getRecByIdx(0);
					fetchChunkFromServer(CHUNK_CACHE_PREV, checkEvents);
					int firstRecIdx;
					if (oldFirstRec != null){
						firstRecIdx = recordsTab.getRecIdx(oldFirstRec.getId());
					} else {
						firstRecIdx = recordsTab.getSize();
					}
					// If firstRecIdx is 0, nothing was prepended, and the method returns without
					// moving the cursor or throwing.
					if (firstRecIdx != 0) { //it was some previous records
						setCurrRecByIdx(firstRecIdx+currRecIdx, false, noCurrent, compute);
					}
				}
				return ;
			} else if (currRecIdx > lastRecIdx) {
				if (includesLast) {
					throw new RecordOutOfDataViewException(CHUNK_DV_BOTTOM);
				} else {
					fetchChunkFromServer(CHUNK_CACHE_NEXT, checkEvents);
					setCurrRecByIdx(currRecIdx, false, noCurrent, compute);
					return;
				}
			}
		}
			
		//
		//Start do with EventsManager
		//
		if (canFetchLocally || currRecIdx != this.currRecIdx ||
			(noCurrent && compute) ) {
			// Suffix and mode checks run only when leaving a real current record. noCurrent is
			// used when there is nothing to validate, for example during the first positioning or
			// inside addRecord.
			if (!noCurrent && checkEvents && currRec != null) {
				int prevCount = recordsTab.getSize();
				recToCheck = recordsTab.getRecByIdx(currRecIdx);

				if (recToCheck.isNewRec()) {
					if (task.getMode() != TASK_MODE_CREATE &&
						!task.checkProp(PROP_TYPE_ALLOW_CREATE, true)) {
						eventsManager.setStopExecution(true);
					}
				} else {
					if (task.getMode() == TASK_MODE_CREATE &&
						!task.checkProp(PROP_TYPE_ALLOW_MODIFY, true)) {
						eventsManager.setStopExecution(true);
					}
				}
				if (!eventsManager.stopExecution()) {
					eventsManager.handleInternalEvent(task, 1004);
				}

				if (eventsManager.stopExecution()) {
					throw new RecordOutOfDataViewException(RECOVERY_ACT_BEGIN_SCREEN);
				}
				//event (prev or next record) performed successfully
				if (recToCheck != currRec && task.getAfterRetry()) {
					task.setLevel(TASK_LEVEL_TASK);
				}

				//If it was eroor processing Before record suffix
				//possible inserting new record from the suffix before current
				if (prevCount-1 == recordsTab.getSize() && this.currRecIdx < currRecIdx) {
					//current record deleted from DV after error (decrese idx)
					currRecIdx--;
				}

				// If the suffix deleted the current record while moving forward, the target was
				// decremented just above. For example, moving from 3 to 4 with record 3 gone lands
				// on 3, the same index, and the method returns here without recomputing.
				if (currRecIdx == this.currRecIdx) {
					if (task.getMode() == TASK_MODE_CREATE && !currRec.isNewRec() &&
						!task.getForm().inRefreshDisplay()) {
						task.setProp(PROP_TYPE_TASK_MODE, TASK_MODE_MODIFY);
					}
					return;
				}
			}
			// From here on, currRec, currRecId and this.currRecIdx must be updated together.
			// getCurrRec and getCurrRecIdx rebuild one from another when it is missing.
			currRec = recordsTab.getRecByIdx(currRecIdx);

			if (currRec == null) {
				throw new Error("in DataView.setCurrRecByIdx() current record not found!");
			}

			currRecId = currRec.getId();
			this.currRecIdx = currRecIdx;

			if (task.getMode() == TASK_MODE_CREATE && !currRec.isNewRec() &&
				!task.getForm().inRefreshDisplay()) {
				task.setProp(PROP_TYPE_TASK_MODE, TASK_MODE_MODIFY);
			}

			if (compute) {
				currRecCompute(false);
			}
		}
	}

	protected int getCurrRecIdx() {
		if (currRecIdx == Integer.MIN_VALUE) {
			// An index of Integer.MIN_VALUE with a valid id means the index is stale, for example
			// after records were inserted, so it is resolved again from currRecId.
			if (!setCurrRec(currRecId, true)) {
				clientManager.writeErrorToLog("in DataView.getCurrRecIdx(): record not found "+currRecId);
			}
		}
		return currRecIdx;
	}

	protected void setTopRecIdx(int topRecIdx) {
		// Keeps the previous value so restoreTopRecIdx can undo one change. Only one level of undo
		// is kept.
		oldTopRecIdx = getTopRecIdx();
		this.topRecIdx = topRecIdx;
	}

	protected int getTopRecIdx() {
		return topRecIdx;
	}

	protected void setCacheLRU() {
		cacheLRUTimeStamp = System.currentTimeMillis();
	}

	protected void processRecovery() {
		if (!task.isAborting()) {
			// The pending action is copied and cleared before any event runs. An event that comes
			// back here then sees RECOVERY_ACT_NONE and does not repeat the action.
			char performPendingRec = pendingRecovery;
			boolean stopExecution = eventsManager.stopExecution();

			pendingRecovery = RECOVERY_ACT_NONE;
			// Stop-execution is cleared so the internal events below can run. The default branch
			// restores the captured value when there is no action.
			if (stopExecution) {
				//stop any currently execution
				eventsManager.setStopExecution(false);
			}

			//TODO:perform action upon success complete of <TRY> block
			switch (performPendingRec) {
			case RECOVERY_ACT_BEGIN_TABLE:
				eventsManager.handleInternalEvent(task, 72);
				task.getTaskCache().clearCache();
				break;
			case RECOVERY_ACT_MOVE_DIRECTION_BEGIN:
				task.getForm().moveInRow(MOVE_DIRECTION_BEGIN);
				break;
			case RECOVERY_ACT_BEGIN_SCREEN:
				task.setPreventRecordSuffix(true);
				eventsManager.handleInternalEvent(task, 70);
				task.setPreventRecordSuffix(false);				
				break;
			case RECOVERY_ACT_CANCEL:
				task.getDataView().getCurrRec().resetUpdated();
				task.getTaskCache().clearCache();
				// A single-record view in create mode is turned back into a fresh insert record in
				// place, instead of being removed.
				if (getSize() == 1) {
					//After Insert error DV was restarted. In not synchronized mode DV will
					//be cleared and restarted, so there no need to call cancelEdit()
					if (task.getMode() == TASK_MODE_CREATE) {
						currRec.resetModified();
						currRec.clearMode();
						currRec.setMode(OP_INSERT);
						currRec.setNewRec();
						//in case of failure prevent coping changes from currRec to original
						original.setSameAs(currRec, false);
					}
				}
				if (task.getLastParkedCtrl() == null) {
					task.setLastParkedCtrl(task.getForm().getFirstParkableCtrl());					
				}
				eventsManager.handleInternalEvent(task, 33);
				break;
			default:
				eventsManager.setStopExecution(stopExecution);
			}

			// After any recovery action, execution is stopped again until the next trigger event.
			if (performPendingRec != RECOVERY_ACT_NONE) {
				//Rescued by recovery mechanism
				//Set corrupted indication, except when
				//processing recovery in retry mode
				eventsManager.setStopExecution(true, (performPendingRec!=RECOVERY_RETRY));
			}
		}
	}

	protected boolean includesLast() {
		return includesLast;
	}

	protected boolean includesFirst() {
		return includesFirst;
	}

	protected void addCurrToModified() {
		modifiedRecordsTab.addRecord(currRec);
		currRec.setOldRec();
		task.openTransaction();
	}

	protected boolean recInModifiedTab(int recId) {
		if (modifiedRecordsTab.getRecord(recId)==null) {
			return false;
		}

		return true;
	}

	protected Field getField(int idx) {
		if (fieldsTab != null) {
			return fieldsTab.getField(idx);
		}
		clientManager.writeErrorToLog("in DataView.getField(int): There is no fieldsTab object");
		return null;
	}

	protected Field getField(String name) {
		if (fieldsTab != null) {
			return fieldsTab.getField(name);
		}
		clientManager.writeErrorToLog("in DataView.getField(String): There is no fieldsTab object");
		return null;
	}

	protected int modifiedRecordsNumber() {
		return modifiedRecordsTab.getSize();
	}

	protected int getSize() {
		return recordsTab.getSize();
	}

	private boolean initHeaderInnerObjects(String tagName) {
		if (tagName == null) {
			return false;
		}

		if (tagName.equals("dvheader")) {
			clientManager.writeDevToLog("dvheader found");
			getHeaderAttributes();
			fieldsTab.fillData(this);
			fieldsTab.setRMPos(rmSize, rmIdx);
			return true;
		}
		else if (tagName.equals("/dvheader")) {
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}

		return false;
	}

	private boolean initInnerObjects(String tagName, boolean reloadFromMain, long sessionCount) {
		Form form = task.getForm();
		boolean invalidateScreen = false;
		if (tagName == null) {
			return false;
		}

		if (tagName.equals("dataview")) {
			// getAttributes may clear the whole view (on invalidate) or set skipParsing when an
			// older session's data arrives. It must run before any records are read.
			boolean clearedOnInvalidate = getAttributes(sessionCount);
			if (skipParsing) {
				// A stale view is skipped as a whole by jumping past its closing tag, so none of
				// its records or dc_vals are applied.
				int index = xmlParser.getXMLdata().indexOf(END_DV_TAG, xmlParser.getCurrIndex());
				xmlParser.setCurrIndex(index + END_DV_TAG.length()); 
			} else {
				fillDataDc();
				char refreshType = recordsTab.fillData(this, insertAt, reloadFromMain);
				// A plain refresh ('N') is promoted to 'C' while the current record is being
				// recomputed. A cleared cache overrides either with 'F'.
				if (currRec != null && currRec.inRecompute() && refreshType == TASK_REFRESH_NONE) {
					refreshType = TASK_REFRESH_CURR_REC;
				}
				if (clearedOnInvalidate)	{
					//Overrides refresh type since task's cache cleared
					refreshType = TASK_REFRESH_FORM;
				}
				task.setRefreshType(refreshType);

				if (insertAt == 'B') {
					//DV changed and maybe currRecIdx and toRecIdx are no
					//longer valid so change them by the inserted records count
					int insertCount = recordsTab.getInsertCount();
					// Rows inserted at the top shift every stored index. For example, current 5
					// with 30 rows inserted above becomes 35. topRecIdx and oldTopRecIdx move by
					// the same amount so restoreTopRecIdx stays consistent.
					currRecIdx += insertCount;
					topRecIdx += insertCount;
					oldTopRecIdx += insertCount;
				}

				//Set current record (if server not set it by prepare cache).
				//Checks if there is a new current record inside refreshed data view
				int currRecId = recordsTab.getInitialCurrRecId();
				// A current record sent by the server is applied only when there is no recovery,
				// or on the first view. During a recovery, the client keeps its own position.
				if (currRecId!=Integer.MIN_VALUE && 
					(recovery == RECOVERY_NONE || firstDv)) {

					if (firstDv && (recovery == RECOVERY_NONE) && 
						(task.getLevel() == '\0' || 
						 task.getLevel() == TASK_LEVEL_TASK)) {
						//prevent from cancel mstran to restore this cache
						//when new cache is a new allocation
						task.setLevel(TASK_LEVEL_TASK);
					}
					//Re-initialize field tab, for:
					//1.cancel or cancel recordXX
					//2.prepare cache (ON_LOCATE)
					//3.control values already set
					fieldsTab.invalidate(true, false);
					// A different current record goes through setCurrRec so saveOriginal runs. The
					// same record only has its field values refreshed.
					if (currRecId != this.currRecId) {
						//NOTE!!! Some of the record fields values will be overriden 
						//		by current field values 
						setCurrRec(currRecId, !firstDv);
						if (firstDv) {
							//when reached ON_LOCATE we want to recalculate the
							//the refernced fields.
							//Reset since if reached here by scroll blank field
							//contains old value.
							takeFldValsFromCurrRec();
						}
					} else {
						takeFldValsFromCurrRec();
					}
					//DV received from server,
					//nextTrigger dependencies will be perform on client.
					//in order to do it the current fields pointer must
					//consist the same values of the DV.
					//Risky - may skip on another field during foreach field on 
					//server since values are changed.
					if (!firstDv) {
						// Field controls are forced to refresh only while some tasks have not yet
						// started.
						if (clientManager.tasksNotStarted() > 0) {
							int fieldsNumber = fieldsTab.getSize();
							Field tmpField;
							for (int i = 0; i < fieldsNumber; i++) {
								tmpField = fieldsTab.getField(i);
								tmpField.forceRefFieldCtrls();
							}
						}
					}
				} else {
					//repaint from cached screen,reset top and current row
					//may be sent more or less then screen rows.
					//Invalidate current row since row may flushed and reloaded
					//Invalidate top record since no current is send from server
					//for cached sub-form.
					if (clearedOnInvalidate && recordsTab.getSize() > 0) {
						if (form != null && !form.isScreenMode()) {
							if (task.getLevel()==TASK_LEVEL_CONTROL 
									&& task.getLastParkedCtrl()!=null) {
								//Must revalidate to support for, for exampe
								//default function in the middle
								//Further, on_id must have parked control, so
								//will release dependent task cache
								task.getLastParkedCtrl().resetPrevVal();
							}
							fieldsTab.invalidate(true, false);
							setTopRecIdx(0);
							form.restoreOldCurrRow(0);
						} else {
							try {
								setCurrRecByIdx(0, false, true, false);
							} catch (RecordOutOfDataViewException rodve) {
								//Should never be!
							}
						}
						saveOriginal();

						//Copy field data from record
						fieldsTab.invalidate(true, true);
					}

				}
				if (firstDv) {
					//Mark first current record after retrieval, including by cache.
					setPrevCurrRec();
				}
				// Walks up the parent sub-forms that share this window, stopping at the main
				// program. The first one still computing makes this view reset prevCurrRec.
				if (clearedOnInvalidate & task.isSubForm()) {
					//If prev currec in compute then current DV record points
					//to a non-empty record, then all dependent task will be invalidated
					//and its records recomputed. Reset prev since otherwise
					//parent task may not invalidatw current DV records.
					Task tmpTask = task.getParent();
					while (tmpTask != null && !tmpTask.isMainProg() && 
						tmpTask.getWinNum() == task.getWinNum()) {
							//Top sub-form up hier in window except the
							//windows root sub-form
							if (tmpTask.getDataView().getCurrRec().inCompute()) {
								setPrevCurrRec();
								break;
							} else {
								tmpTask = tmpTask.getParent();								
							}
					}
				}


				//----------------------------------------------------------------------
				//	Arranges client/server recovery upon this DV
				//----------------------------------------------------------------------
				if (recovery == RECOVERY_NONE) {
					// A view that arrives with no recovery after a retry means the retry
					// succeeded, so level 'R' allows the corrective move.
					if (task.getAfterRetry() && !task.isAfterRetryBeforeBuildXML()) {
						//Recovery processed successfully
						//Can make corrective movement since DV was from recovery test
						task.setLevel(TASK_LEVEL_RECORD);
					}
				} else {
					boolean stopExecution = true;
	
					Property trMode = task.getProp(PROP_TYPE_TRANSACTION_BEGIN);
				 	// When property 207 is missing, tranMode is '\0'. That is neither 'P' nor 'O',
				 	// so it takes the non-'O' branches.
				 	char tranMode = (trMode != null) ?
								trMode.getValue().charAt(0) :
								'\0';
					switch (recovery) {
					case RECOVERY_RETRY:
						if (tranMode == TRANS_RECORD_PREFIX) {
							task.setLevel(TASK_LEVEL_RECORD);
							//to indicate failed task for retry, push clear caches
							task.setTransactionFailed(true);
							task.setAfterRetry(true);
							currRec.restart(currRec.getMode());//rec or current?
							if (!firstDv) {
								//copy data from current record to fields
								//since DV was run over by new one
								takeFldValsFromCurrRec();
								pendingRecovery = RECOVERY_ACT_MOVE_DIRECTION_BEGIN;
							}
						} else if (tranMode != TRANS_NONE) {
								task.setLevel(TASK_LEVEL_TASK);
								pendingRecovery = RECOVERY_ACT_BEGIN_SCREEN;
								task.setAfterRetry(true);
								//to indicate failed task for retry, push clear caches
								task.setTransactionFailed(true);
						}
						break;
					case RECOVERY_ROLLBACK:
						if (tranMode == TRANS_RECORD_PREFIX) {
							// In delete mode the deleted record is already gone from the view, so
							// execution is not stopped.
							if (task.getMode() == TASK_MODE_DELETE) {
								//Task set in delete mode.
								//Nothing to do, deleted record not exists in DV too.
								stopExecution = false;
							} else {								
								//keep in-memory status, next before record will
								//start delete then continue to perform operations
								task.setAfterRetry(true);
								currRec.restart(currRec.getMode());//rec or current?
								// Both the restarted record and its snapshot are reset here, so
								// the later CANCEL action compares against the restarted state.
								original = currRec.replicate();
								pendingRecovery = RECOVERY_ACT_CANCEL;//reset updated & caches
							}
						} else if (tranMode != TRANS_NONE) {
							//set forcibly error status, next before record will trigger
							//recovery
							task.setLevel(TASK_LEVEL_TASK);
							pendingRecovery = RECOVERY_ACT_BEGIN_TABLE;
							task.setAfterRetry(true);
						}
					}
					
					if (stopExecution) {
						//stop execution until next trigger event
						//Next will be processed in action suffix
						eventsManager.setStopExecution(true);
					}
				}
			}

			return true;
		} else if (tagName.equals("/dataview")) {
			// After a refresh that contains no records and has both ends loaded, all pointers go
			// back to the "no current record" state, as init sets it.
			if (includesFirst && includesLast && isEmpty())	{
				//DV empty after refresh.
				currRecId = Integer.MIN_VALUE;
				currRecIdx = Integer.MIN_VALUE;
				currRec = null;
				setTopRecIdx(Integer.MIN_VALUE);
			}

			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}

		return false;
	}

	protected void setLastCreatedRecId(int lastCreatedRecId) {
		this.lastCreatedRecId = lastCreatedRecId;
	}

	protected int getLastCreatedRecId() {
		return lastCreatedRecId;
	}

	protected boolean recExists(int idx) {
		int last = recordsTab.getSize()-1;
		if (idx >= 0 && idx <= last) {
			return true;
		}
		
		return false;
	}

	protected void currRecCompute(boolean onPrepareCache) {
		if (task.getMode() == TASK_MODE_CREATE && includesFirst && includesLast &&
			recordsTab.getSize()==1) {
			fieldsTab.invalidate(true, true);
		} else {
			fieldsTab.invalidate(false, true);
		}
		compute(false, onPrepareCache);
	}
	
	protected long getDvPosValue() {
		return dvPosValue;
	}
	
	private void fillInnerDataDC() {
		int indexOfEndTag = xmlParser.getXMLdata().indexOf("/>", xmlParser.getCurrIndex());

		if (indexOfEndTag != -1 && indexOfEndTag < xmlParser.getXMLdata().length()) {
			String tagStr = xmlParser.getXMLsubstring(indexOfEndTag);
			int idx = tagStr.indexOf("dc_vals");
			// If "dc_vals" is not found, indexOf gives -1 and the skip becomes length-1. Callers
			// reach this method only after getNextTag returned dc_vals.
			idx += "dc_vals".length();
			xmlParser.add2CurrIndex(idx); // increase current index skip <object_name

			// The tokens alternate between attribute name and value. DcValues.initElements
			// receives the whole list.
			Vector v = XMLparser.getTokens(xmlParser.getXMLsubstring(indexOfEndTag), "\"");
			DcValues dc = new DcValues(clientManager, false);
			dc.initElements(v);
			// Entries are keyed by hash key, so a dc_vals with an id already held replaces the
			// earlier one.
			dcVals.put(dc.getHashKey(), dc);

			xmlParser.setCurrIndex(indexOfEndTag + "/>".length());
		} else {
			clientManager.writeErrorToLog("in DataView.FillInnerData() out of bounds");
		}
	}

	private void getHeaderAttributes() {
		int indexOfEndTag = xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex());

		if (indexOfEndTag != -1 && indexOfEndTag < xmlParser.getXMLdata().length()) {
			String tagStr = xmlParser.getXMLsubstring(indexOfEndTag);
			int idx = tagStr.indexOf("dvheader");
			idx += "dvheader".length();
			xmlParser.add2CurrIndex(idx); // increase current index skip <object_name

			Vector v = XMLparser.getTokens(xmlParser.getXMLsubstring(indexOfEndTag), "\"");

			String key, value;
			int commaIdx;
			// Tokens come in name/value pairs. An odd count makes elementAt(i+1) throw.
			for (int i = 0; i < v.size(); i += 2) {
				key = (String)v.elementAt(i);
				value = (String)v.elementAt(i+1);

				if (key.equals("rmpos")) {
					commaIdx = value.indexOf(",");
					if (commaIdx > -1) {
						// rmpos has the form "size,index". For example, "12,3" gives rmSize 12 and
						// rmIdx 3. A value with no comma leaves both unchanged.
						rmSize = Integer.parseInt(value.substring(0, commaIdx));
						rmIdx = Integer.parseInt(value.substring(commaIdx + 1));
					}
				} else if (key.equals("compute_by")) {
					computeBy = value.charAt(0);
					// 'H' means server-side compute plus flushing updates, so it is stored as 'S'
					// with the separate flushUpdates flag set.
					if (computeBy == COMPUTE_FLUSH_UPDATES) {
						computeBy = COMPUTE_NEWREC_ON_SERVER;
						flushUpdates = true;
					} else {
						flushUpdates = false;
					}
				} else if (key.equals("has_main_tbl")) {
					hasMainTable = XMLparser.getBoolean(value);
				} else if (key.equals("chunk_size")) {
					chunkSize = XMLparser.getInt(value);
				} else {
					clientManager.writeErrorToLog("Unknown attribute for <" + "dvheader" +
											"> tag: " + key);
				}
			}
			xmlParser.setCurrIndex(indexOfEndTag+1);
		} else {
			clientManager.writeErrorToLog("in DataView.getHeaderAttributes(): out of bounds");
		}
	}

	private boolean getAttributes(long sessionCount) {
		int startIdx = 0;
		int endIdx = 0;
		// The recovery flag applies only to the view being parsed, so it is reset for every
		// dataview tag.
		recovery = RECOVERY_NONE;

		int indexOfEndTag = xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex());

		if (indexOfEndTag != -1 && indexOfEndTag < xmlParser.getXMLdata().length()) {
			String tagStr = xmlParser.getXMLsubstring(indexOfEndTag);
			int idx = tagStr.indexOf("dataview");
			idx += "dataview".length();
			xmlParser.add2CurrIndex(idx); // increase current index skip <object_name

			Vector v = XMLparser.getTokens(xmlParser.getXMLsubstring(indexOfEndTag), "\"");

			String key, value;
			insertAt = ' ';
			//dv may include attribute "invalidate", if field true then while
			//parsing task cache of dv will be cleared and build again
			boolean clearedOnInvalidate = peekInvalidate(v, sessionCount);
			// peekInvalidate runs before this loop because its clear() calls init(), which resets
			// includesFirst and includesLast. Clearing afterwards would erase the bounds read
			// below.
			for (int i = 0; i < v.size(); i += 2) {
				key = (String)v.elementAt(i);
				value = (String)v.elementAt(i+1);

				if (key.equals("insert_at")) {
					insertAt = value.charAt(0);
				} else if (key.equals("include_first")) {
					includesFirst = XMLparser.getBoolean(value);
				} else if (key.equals("include_last")) {
					includesLast = XMLparser.getBoolean(value);
				} else if (key.equals("invalidate")) {
					//IGNORE: already set
				} else if (key.equals("top_rec_id")) {
					topRecId = Integer.parseInt(value);
				} else if (key.equals("taskmode")) {
					//No need set Update prop, not switch moding to updating one
					if (task.getOriginalTaskMode() == TASK_MODE_NONE || clearedOnInvalidate) {
						//set only if initial current empty
						//or invalidate set, in order to prevent from
						//rename cross mode (update->change) (select->update).
						task.setOriginalTaskMode(value);
					}
					task.setProp(PROP_TYPE_TASK_MODE, value);
				} else if (key.equals("taskid")) {
					//IGNORE: self task id
				} else if (key.equals("low_id")) {
					// low_id becomes the base for the negative ids that addRecord assigns.
					lastCreatedRecId = Integer.parseInt(value);
				} else if (key.equals("trans_stat")) {
					switch (value.charAt(0)) {
					case TRANS_STAT_OPENED:
						task.openTransaction();
						break;
					case TRANS_STAT_CLOSED:
						task.closeTransaction();
						task.setTransactionFailed(false);
						break;
					default:
						//None !
					}					
				} else if (key.equals("recovery")) {
					if (task.isTryingToStop()) {
						//no end_task if child task trying to stop
						//but about to process a retry in parent one,
						//cancel any previous end_task.
						task.setTryingToStop(false);
					}
					task.resetExecEndTask();
					// The first character selects the recovery mode: 'R' for rollback, 'T' for
					// retry.
					recovery = value.charAt(0);
				} else if (key.equals("nextOperIdx")) {
					task.setNextOperIdx(Integer.parseInt(value));
				} else if (key.equals("dvPosValue")) {
					dvPosValue = Long.parseLong(value);
				} else if (key.equals("locateFirstRec")) {
					locateFirstRec = Integer.parseInt(value);
				} else {
					clientManager.writeErrorToLog("Unknown attribute for <" + "dataview" +
											"> tag: " + key);
				}
			}
			xmlParser.setCurrIndex(indexOfEndTag+1);
			return clearedOnInvalidate;
		} else {
			clientManager.writeErrorToLog("in DataView.getAttributes(): out of bounds");
			return false;
		}
	}
	
	protected boolean recExistsById(int recId) {
		if (recordsTab.getRecord(recId) == null) {
			return false;
		}
		 
		return true;
	}

	private int topRecIdx = Integer.MIN_VALUE; 
	private int oldTopRecIdx = Integer.MIN_VALUE; 

	protected void restoreTopRecIdx() {
		topRecIdx = oldTopRecIdx;
	}

	protected Record getRecByIdx(int idx) {
		return recordsTab.getRecByIdx(idx);
	}

	protected Record getCurrRec() {
		if (currRec == null) {
			if (currRecId > Integer.MIN_VALUE) {
				if (!setCurrRec(currRecId, true)) {
					clientManager.writeDevToLog("in DataView.getCurrRec(): record not found" + currRecId);
				}
			}
		}

		return currRec;
	}

	protected boolean setCurrRec(int recId, boolean compute) {
		int prevRecId = currRecId;
		int recIdx;
		if (recId > Integer.MIN_VALUE) {
			recIdx = recordsTab.getRecIdx(recId);
			if (recIdx == -1) {
				//TODO: should be set by locate main
				original = null;
			} else {
				try {
					//Not next new insert current, or insert on non-first level of
					//fetch from mgmainpersistent.
					boolean noCurrent = (currRecId == Integer.MIN_VALUE);
					setCurrRecByIdx(recIdx, !noCurrent, noCurrent, compute);
					if (recId != prevRecId) {
						//cover performing compute pushing suffix...
						saveOriginal(); //reset edit mode, only real
						//change original from prevous
					}
					return true;
				} catch (RecordOutOfDataViewException roodve) {
					//Should never happen!
				}
			}
		} else {
			currRec = null;
			original = null;
			currRecId = Integer.MIN_VALUE;
		}

		return false;
	}

	private void init() {
		currRecId = Integer.MIN_VALUE;
		currRecIdx = Integer.MIN_VALUE;
		currRec = null;
		prevCurrRec = null;

		includesFirst = false;
		includesLast = false;

		setTopRecIdx(Integer.MIN_VALUE);
		fieldsTab.invalidate(false, true);
	}

	protected void takeFldValsFromCurrRec() {
		fieldsTab.takeValsFromRec();
	}

	protected boolean computeByClient() {
		if (computeBy != COMPUTE_NEWREC_ON_CLIENT) {
			return false;
		}
		return true;
	}

	protected void incDcRefCount(int id){
		DcValues dcv = getDcValues(id);
		if (dcv!=null) {
			dcv.incRefCount();
		}
	}

	protected void setPrevCurrRec() {
		prevCurrRec = currRec;
	}

	protected void setPrevCurrRec(Record newPrevCurrRec) {
		prevCurrRec = newPrevCurrRec;
	}

	protected void setLastSessionCount(long count) {
		lastSessionCount = count;
	}

	protected long getLastSessionCount() {
		return lastSessionCount;
	}

	protected Record getServerCurrRec() {
		return recordsTab.getServerCurrRec();
	}

	private void execUnknownRcmps(Record originalRec) {
		//Note: before can compute unknown rcmp must check if at least
		//		one exists, otherwise no need to send first_db to server
		//		and every init exp or assignment can set unknown rcmp flag
		int rmIdx, rmSize;
		fieldsTab = getFieldsTab();
		Record currRec = getCurrRec();
		rmIdx = fieldsTab.getRMIdx();
		rmSize = fieldsTab.getRMSize();
		// The search runs only while the state is NOT_INITED, and it only ever sets FOUND. If no
		// such field exists, the state stays NOT_INITED and the scan repeats on each call.
		if (unknownRcmp == UNKNOWN_RCMPS_NOT_INITED) {
			//Search if at least one exists
			for (int i = rmIdx; (i < rmIdx+rmSize) &&
					unknownRcmp == UNKNOWN_RCMPS_NOT_INITED; i++) {
				Field f = fieldsTab.getField(i);
				if (f.isVirtual() && !f.hasInitExp() && f.isServerRcmp()) {
					unknownRcmp = UNKNOWN_RCMPS_FOUND;
				}
			}
		}
	
		if (unknownRcmp == UNKNOWN_RCMPS_FOUND && currRec != null) {
			//Fire only if currRec not null, since if it is supposed
			//button was pushed to exit, if will occur then
			//button will be pushed twice (once for the exception)
			for (int i = rmIdx; i < rmIdx+rmSize; i++) {
				Field f = fieldsTab.getField(i);
				if (f.isVirtual() && !f.hasInitExp() && f.isServerRcmp()) {
					// For a server-computed virtual field without an init expression that differs
					// from the snapshot, the record gets the old value back. The new value is then
					// replayed through the field, so it is handled as an edit and reaches the
					// server.
					if (!currRec.fldValsEqual(originalRec, i)) {
						//Server computation indicates a change in field value
						//so start vt sitting on the field and then call event.
						//otherwise a change in the field will not be sent to server
						//also will force a validation.
						String fldValue;
						boolean fldIsNull;
					
						//copy current value to original one
						fldValue = currRec.getFieldValue(i);
						fldIsNull = currRec.isNull(i);
						currRec.setFieldValue(i, originalRec.getFieldValue(i), false);
						f.setValueAndStartRcmp(fldValue, fldIsNull,false, false);
					}
				}
			}
		}
	}

	protected boolean checkFirst(int recId) {
		if(recordsTab.getRecord(recId)==null){
			return false;
		}
		return true;
	}

	protected int getChunkSize() {
		return chunkSize;
	}

	/**
	 * Remove current record from RecordsTable (modifiedRecordsTab
	 * if exists) and moves the current pinter to previous source DV
	 * record.
	 *
	 */
	protected void removeCurrRec() {
		// An insert that is not part of a failed 'P' transaction is just dropped from the modified
		// table. Otherwise it stays there, marked 'd', so the delete is still sent.
		if (currRec.getMode() == OP_INSERT &&
				!task.transactionFailed(TRANS_RECORD_PREFIX)) {
			modifiedRecordsTab.removeRecord(currRec);
		} else {
			//Record may be in operand cache. Set selectable
			//status for delete. however must be send to
			//server if in 'store_all'. so needs to move to current.
			currRec.clearMode();
			currRec.setMode(OP_DELETE);
		}
		//Delete if there is ON_LINE RCMP fields in DV
		currRec.removeRecFromDc();

		recordsTab.removeRecord(currRecIdx);

		int tmpIdx;
		// The cursor moves to the row above the removed one, or stays at index 0 when the first
		// row was removed.
		if (currRecIdx > 0) {
			tmpIdx = currRecIdx -1;
		} else { //currRecIdx == 0;
			tmpIdx = currRecIdx;
		}

		try {
			setCurrRecByIdx(tmpIdx, false, false, true);
		} catch (RecordOutOfDataViewException rodve) {
			//Current record was first one
			try {	
				// Second attempt, one row further up. If this also throws, the view is empty and
				// is marked as holding both ends.
				setCurrRecByIdx(tmpIdx-1, false, false, true);
			} catch (RecordOutOfDataViewException rodveRodve) {
				//First and last records deleted.
				//Data view empty therefore set pointer to Min
				//and first and last indication to true.
				currRecId = Integer.MIN_VALUE;
				currRecIdx = Integer.MIN_VALUE;
				currRec = null;
				setTopRecIdx(Integer.MIN_VALUE);
				includesFirst = true;
				includesLast = true;
			}
		}
	}

	protected String[] getDitto(Field field) {
		String[] dittoValues = new String[2];

		// There is no previous row at index 0, or when there is no current record (MIN_VALUE).
		if (currRecIdx <= 0) {
			return null;
		}

		try {
			// Moves to the previous row to compute the field there. The result is a null flag ("1"
			// or "0") and the value.
			setCurrRecByIdx(currRecIdx - 1, false, false, true);
			field.compute(false);
			dittoValues[0] = field.isNull() ? "1" : "0";
			dittoValues[1] = field.getValue(false);
			// currRecIdx now points at the previous row, so +1 returns to the row where the call
			// started.
			setCurrRecByIdx(currRecIdx + 1, false, false, true);
			return dittoValues;
		} catch (RecordOutOfDataViewException e) {
			return null;
		}

	}

	protected Task getTask() {
		return task;
	}

	protected int getLocateFirstRec() {
		return locateFirstRec;
	}

	protected void setLocateFirstRec(int locateFirstRec) {
		this.locateFirstRec = locateFirstRec;
	}

	protected int addRecord(boolean checkEvents, boolean addBefore) {
		// New records get ids counting down from lastCreatedRecId. For example, starting at 0,
		// successive inserts get -1, -2 and so on.
		Record newRec = new Record(--lastCreatedRecId, this, false);
		newRec.setMode(OP_INSERT);

		int insertRecIdx;
		// With no current record the view is empty, so the new record goes at index 0.
		if (currRecIdx != Integer.MIN_VALUE) {
			insertRecIdx = currRecIdx + 1;
		} else { //Data view was empty
			insertRecIdx = 0;
		}

		//Add the record after. then set current rec
		recordsTab.insertRecord(newRec, insertRecIdx);
		try {	
			//Events should be state here with disable reason.
			//Check if events enabled, consider send to server event
			//that may set current to old record
			setCurrRecByIdx(insertRecIdx, checkEvents, addBefore, true);
		} catch (RecordOutOfDataViewException rodve) {
			// If the move is rejected by an event, -1 is returned, but the new record stays
			// inserted in recordsTab. Any other rejection is treated as an internal error.
			if (!eventsManager.stopExecution()) {
				throw new Error("in DataView.addRecord() invalid exception");
			}
			insertRecIdx = -1;
		}

		return insertRecIdx;
	}

	private boolean peekInvalidate(Vector v, long sessionCount) {
		for (int i = 0; i < v.size(); i += 2) {
			if (((String)v.elementAt(i)).equals("invalidate")) {
				if (XMLparser.getBoolean((String)v.elementAt(i+1))) {
					// A session count lower than the last accepted one is skipped. An equal or
					// higher count clears the view and is accepted. lastSessionCount starts at
					// Long.MIN_VALUE, so the first invalidate is always accepted.
					if (sessionCount < lastSessionCount) {
						// No DV with bigger session overrides
						skipParsing = true;
						return false;
					} else {
						// Override DV session and clear task data
						lastSessionCount =  sessionCount;
						clear();
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	protected void setTransCleared() {
		transCleared = true;
	}

	protected void saveOriginal() {
		// While the current record is modified, the snapshot keeps its pre-edit state. That is
		// what cancelEdit restores from.
		if (!currRec.modified()) {
			original = currRec.replicate();
		}
	}

	protected DataView replicate() {
		try {
			// clone() copies the fields, so the copy shares fieldsTab, modifiedRecordsTab and
			// dcVals with this view. Only recordsTab is replicated.
			DataView rep = (DataView)clone();
			rep.recordsTab = recordsTab.replicate();
			
			//return same record, important for save LOV original
			rep.currRecId = rep.recordsTab.getRecByIdx(0).getId();
			rep.currRecIdx = 0;
			rep.currRec = rep.recordsTab.getRecByIdx(0);
			rep.prevCurrRec = rep.recordsTab.getRecByIdx(0);
			rep.original = rep.recordsTab.getRecByIdx(0);
			rep.setTopRecIdx(Integer.MIN_VALUE);
			return rep;
		} catch (CloneNotSupportedException cse) {
			clientManager.writeErrorToLog("in DataView.replicate(): " + cse.getMessage());
		}
		return null;
	}

	protected DcValues getDcValues(int id) {
		if (id == -2){ //'magic' number for empty choice
			return clientManager.getEmptyChoice();
		}
		Integer iKey = DcValues.computeHashKey(id);
		return (DcValues)dcVals.get(iKey);
	}

	protected boolean parametersExist(int rmPos, int rmSize) {
		boolean parExists = false;
		for (int i = rmPos; i < (rmPos + rmSize) && ! parExists; i++) {
			if (this.getField(i).isParam()) {
				parExists = true;
			}
		}
		return parExists;
	}

	protected boolean flushUpdates() {
		return flushUpdates;
	}

	protected boolean isEmpty() {
		//isEmpty returns true if the data view recordTab
		//does not contain any records.
		//TODO:1. Make a screen test case with displayble cached
		//       subform, open Update and perform locate main
		if (includesFirst && includesLast && (recordsTab == null || recordsTab.getSize() == 0)) {
			return true;
		}
		return false;
	}

	protected void setChanged(boolean newChanged) {
		changed = newChanged;
	}

	protected boolean getFirstDv() {
		return firstDv;
	}

	protected boolean getChanged() {
		return changed;
	}

	protected void buildXML(StringBuffer sb) {
		String	taskId = task.getTaskId();
		int	breakLevelIndex = task.getBrkLevelIndex();

		String	triggeringTaskId = "-1";
		String	ctxtTaskId = "-1";

		if ( currRecId > Integer.MIN_VALUE ){
			sb.append("\n   <" + "dataview" + " " +
						"taskid" + "=\"" + taskId + "\"");

			// The curr_rec attribute is written only when the record object is loaded, even though
			// currRecId is set.
			if (currRec != null) {
				sb.append(" " + "curr_rec" + "=\"" + currRecId + "\"");
			}
			sb.append(" " + "taskmode" + "=\"" + task.getMode() + "\"");
			sb.append(" " + "tasklevel" + "=\"" + breakLevelIndex + "\"");

			//Trasaction cleared 
			if (transCleared) {
				sb.append(" " + "trans_cleared" + "=\"1\"");
				// trans_cleared is sent once and then reset.
				transCleared = false;
			}

			ctxtTaskId =  task.getContextTask().getTaskId();
			if (task.getTriggeringTask() != null) {
				triggeringTaskId = task.getTriggeringTask().getTaskId();
			} else {
				triggeringTaskId = "0";
			}
			sb.append(" " + "invokerid" + "=\"" + ctxtTaskId + "," + triggeringTaskId + "\"");
			
			if (task.isCached()) {
				sb.append(" " + "dvPosValue" + "=\"" + dvPosValue + "\"");
			}
			sb.append(" " + "loop_counter" + "=\"" + task.getLoopCounter() + "\">");
			
			if (task.isCached()) {
				//Stack of just removed record DV position from cahce
				String xmlRemoveList = task.getTaskCache().getDeletedListToXML();
				if (!xmlRemoveList.equals("")) {
					sb.append("\n   <" + "cacheDelList");
					// "taskid".substring(4) is "id".
					sb.append(" " + "taskid".substring(4) + "=\"" + task.getTaskId() + "\"");
					sb.append(" " + "remove" + "=\"" + xmlRemoveList + "\"");
					sb.append("/>");
					if (task.getTaskCache().isDeleted(dvPosValue)) {
						//Current DV position was removed from the cache
						setChanged(true);
					}
					task.getTaskCache().clearDeletedList();
				}
			}

			Enumeration en = dcVals.elements();
			int notRemoveCount = 0;
			DcValues dcv;
			while (en.hasMoreElements()) {
				dcv = (DcValues)en.nextElement();
				// dc_vals entries that no record references any more are reported to the server as
				// removed, and dropped locally.
				if (dcv.isRefCountZero()) {
					sb.append("\n   <" + "dc_vals");
					sb.append(" " + "id" + "=\"" + dcv.getId() + "\"");
					sb.append(" " + "remove" + "=\"" + 1 + "\"");
					sb.append("/>");

					dcVals.remove(dcv.getHashKey());
				} else {
					notRemoveCount++;
				}
			}
			
			boolean sendOnlyCurrToServer = false;
			if (currRec != null) {
				// When the current record is a delete already in the modified table, the modified
				// table sends it, so it is not appended a second time below.
				sendOnlyCurrToServer = (currRec.getMode() == OP_DELETE &&
							 (recInModifiedTab(currRec.getId())) && 
							 (currRec.sendToServer()));
			}
			modifiedRecordsTab.buildXML(fieldsTab, sb);
			// Modified records are serialized once. After this their flag history is cleared and
			// the table is emptied.
			for (int i = modifiedRecordsTab.getSize()-1; i >=0; i--) {
				modifiedRecordsTab.getRecByIdx(i).clearFlagsHistory();
			}
			modifiedRecordsTab.removeAll();

			if (currRec != null && !sendOnlyCurrToServer) {
				currRec.buildXML(sb, true);
			}

			sb.append("\n   </" + "dataview" + ">");
		} else {
			//datview with no current rec
			sb.append("\n   <" + "dataview" + " " +
						"taskid" + "=\"" + taskId + "\"");
			ctxtTaskId =  task.getContextTask().getTaskId();
			if (task.getTriggeringTask() != null) {
				triggeringTaskId = task.getTriggeringTask().getTaskId();
			} else {
				triggeringTaskId = "0";
			}
			sb.append(" " + "invokerid" + "=\"" + ctxtTaskId + "," + triggeringTaskId + "\"" + ">");
			sb.append("\n   </" + "dataview" + ">");
		}
	}

	protected boolean hasMainTable() {
		return hasMainTable;
	}

	protected void setSameAs(DataView that) {
		this.rmSize = that.rmSize;
		this.rmIdx = that.rmIdx;
		this.computeBy = that.computeBy;
		this.flushUpdates = that.flushUpdates;
		this.currRecId = that.currRecId;
		this.currRecIdx = that.currRecIdx;
		this.topRecId = that.topRecId;
		this.currRec = that.currRec;
		this.original = that.original;
		this.prevCurrRec = that.prevCurrRec;
		this.fieldsTab = that.fieldsTab;
		// The tables and dc_vals are shared with the other view, not copied.
		this.recordsTab = that.recordsTab;
		this.modifiedRecordsTab = that.modifiedRecordsTab;
		this.includesFirst = that.includesFirst;
		this.includesLast = that.includesLast;
		this.insertAt = that.insertAt;
		this.lastCreatedRecId = that.lastCreatedRecId;
		this.task = that.task;
		this.dcVals = that.dcVals;
		this.recovery = that.recovery;
		this.pendingRecovery = that.pendingRecovery;
		this.hasMainTable = that.hasMainTable;
		this.chunkSize = that.chunkSize;
		this.firstDv = that.firstDv;
		this.lastSessionCount = that.lastSessionCount;
		this.skipParsing = that.skipParsing;
		this.unknownRcmp = that.unknownRcmp;
		this.transCleared = that.transCleared;
		this.dvPosValue = that.dvPosValue;
		this.cacheLRUTimeStamp = that.cacheLRUTimeStamp;
		this.changed = that.changed;
		this.locateFirstRec = that.locateFirstRec;

		try {
			// With a locate, the cursor and top row are placed on the located record. Otherwise
			// they go to the first record.
			if (task.hasLocate()) {
				setCurrRec(locateFirstRec, true);
				setTopRecIdx(recordsTab.getRecIdx(locateFirstRec));
			} else {
				setCurrRecByIdx(Integer.MIN_VALUE, true, false, true);
				setTopRecIdx(0);
			}
			if (!task.getForm().isScreenMode())	{
				task.getForm().setCurrRow(0, true, false);
			}
			
		} catch (RecordOutOfDataViewException rodve1) {
			clientManager.writeErrorToLog("wrong top record idx in DataView.setSameAs" + rodve1.getMessage());
		}
	}	

	protected void decDcRefCount(int id){
		DcValues dcv = getDcValues(id);
		if (dcv != null) {
			dcv.decRefCount();
		}
	}

	protected Record getOriginalRec() {
		//candidate, current rec pointer must equals i.e.field.isFirst?
		if (original!=null && original.getId()==currRec.getId()){
			return original;
		}
		return currRec;
	}

	protected boolean currEqualsPrev(int[] exclude) {
		if(currRec!=null && prevCurrRec!=null) {
			//avoid situation of current == null, prevCurRec == null
			//before any record was created or downloaded.
			if (currRec == prevCurrRec) {
				return true;
			}
			for (int i = 0; i<exclude.length; i++) {
				if (!currRec.fldValsEqual(prevCurrRec, exclude[i])) {
					return false;
				}
			}
			return true;
		} else {
			// If either record is null, the result is true only when both are null.
			return (currRec != prevCurrRec)?
					false:
					true;
		}
	}

	protected DataView(Task task){
		this.task = task;
		clientManager = this.task.getClientManager();
		eventsManager = clientManager.getEventsManager();
		xmlParser = clientManager.getXMLParser();
		fieldsTab = new FieldsTable(clientManager);
		recordsTab = new RecordsTable(true, clientManager);
		modifiedRecordsTab = new RecordsTable(false, clientManager);
		init();
	}

	protected FieldsTable getFieldsTab(){
		return fieldsTab;
	}

	private void fetchChunkFromServer(char pos, boolean checkEvents)
									throws RecordOutOfDataViewException {
		CommandsTable scmdsTab = task.getMGData().getServerCmdsTab();
		int eventID;
		// The form is marked refreshed before the record-suffix event and the server call.
		task.getForm().setFormRefreshed();
		if (checkEvents && currRec != null) {
			//Before Record trigger event has been checked when
			//reached limit of data view, state when the server should
			//be notify.
			eventsManager.handleInternalEvent(task, 1004);
			// A rejected suffix or an aborting task stops the fetch. Callers receive
			// RECOVERY_ACT_BEGIN_SCREEN.
			if (eventsManager.stopExecution() || task.isAborting()) {
				throw new RecordOutOfDataViewException(RECOVERY_ACT_BEGIN_SCREEN);
			}
			task.getForm().setSuffixDone();
		}

		switch (pos) {
		case CHUNK_DV_TOP:
			eventID = 1013;
			break;
		case CHUNK_DV_BOTTOM:
			eventID = 1014;
			break;
		case CHUNK_CACHE_NEXT:
			eventID = 1016;
			break;
		case CHUNK_CACHE_PREV:
			eventID = 1015;
			break;
		default:
			// An unknown position is logged and nothing is fetched. The caller continues with the
			// data it already has.
			clientManager.writeErrorToLog("in DataView.fetchChunkFromServer() unknown chunk id: " + pos);
			return;
		}

		scmdsTab.addCmd(Command.createEventCommand(
			task.getTaskId(), eventID, clientManager));
		clientManager.getServer().callAppServer(false);
	}

	private void fillDataDc() {
		String tag = xmlParser.getNextTag();
		while (tag != null && tag.equals("dc_vals")) {
			fillInnerDataDC();
			tag = xmlParser.getNextTag();
		}
	}

	protected void cancelEdit() {
		cancelEdit(false, false);
	}

	protected void cancelEdit(boolean force, boolean checkServerComputed) {
		Record changedRecVals = null;
		if (task.isInEndTask()) {
			//Reset task modifications even if currently in rorllback
			force = true;
		}
		// A new insert is undone by resetting it when it is the only record of a fully loaded
		// view, or when the task has no main table. In other cases it is removed.
		if (currRec.getMode() == OP_INSERT && currRec.isNewRec()) {
			//Synchronized case
			//reset fields values to current record and data view
			if ( (includesFirst && includesLast && 
				 (recordsTab == null || recordsTab.getSize()==1))
				 || !hasMainTable()) {
				currRec.setSameAs(original, force);
				return;
			}
			removeCurrRec();
			return;
		}

		if (!currRec.modified()) { //Not dirty yet
			Control tempCtrl = task.getLastParkedCtrl();
			if (tempCtrl!= null) {
				tempCtrl.resetPrevVal();
			}
		}

		//Note: unknown rcmp can create a prob when take vals from
		//		current record. So creates original with the
		//		rcmps, so rcmp unchanged version will return current
		//		to be compared with original.
		//		in order not to spoil values - take a copy of current
		//		DV.
		if (checkServerComputed) {
			// The copy of the edited values lets the code detect server-computed fields that
			// changed, after the record is reset to the snapshot.
			changedRecVals = currRec.replicate();
		}		
		currRec.setSameAs(original, force);
		if (checkServerComputed && !currRec.isSameRecData(changedRecVals, false)) {
			execUnknownRcmps(original);
		}
		takeFldValsFromCurrRec();					
		// A fresh snapshot is taken after the reset, so the next cancel compares against the
		// restored state.
		original = currRec.replicate();	
	}
	
	protected void computeSubForms() {
		if (task.prepareCache(true)) {
			if (!task.testAndSet(true)) {
				compute(true, false);
			}
		} else {
			compute(true, false);						
		}		
	}

	protected void fillHeaderData() {
		while(initHeaderInnerObjects(xmlParser.getNextTag())){}
	}
	
	protected void fillData(boolean reloadFromMain, long sessionCount) {
		skipParsing = false;
		while(initInnerObjects(xmlParser.getNextTag(), reloadFromMain, sessionCount)){}
		// Cleared after the first parse, so later refreshes use the non-first rules above.
		firstDv = false;
	}

	private void clear() {
		recordsTab.removeAll();
		modifiedRecordsTab.removeAll();
		init();
	}

	private void compute(boolean subFormsOnly,
			boolean onPrepareCache) {
		Record newComputedRecord = null;
		// onClient is read before computeBy is overridden, so on prepare cache it reflects the
		// server setting. Field computations called below see 'C'.
		boolean onClient = computeByClient();

		char originalComputeBy = computeBy;
		if (onPrepareCache) {
			//use client compute while preparing the cache
			computeBy = COMPUTE_NEWREC_ON_CLIENT;
		}
		try {
			currRec.setInCompute(true);
			if (!subFormsOnly)	{			
				if (currRec.isNewRec()) {
					if (task.getMode() != TASK_MODE_CREATE) {
						task.setProp(PROP_TYPE_TASK_MODE, TASK_MODE_CREATE);
					}
				} else {
					if (task.getMode() == TASK_MODE_CREATE) {
						task.setProp(PROP_TYPE_TASK_MODE, TASK_MODE_MODIFY);
					}
				}
			}

			// Sub-forms, or a server-computed record that has not been computed yet, are computed
			// by a server event. Otherwise each field in the record range is computed locally.
			if (subFormsOnly || (!onClient && !currRec.isComputed() && !onPrepareCache)) {
				CommandsTable scmdsTab = task.getMGData().getServerCmdsTab();
				Command cmd = null;
				if (subFormsOnly) {
					cmd = Command.createEventCommand(task.getTaskId(), null,
					"99999", 1020, clientManager);
				} else {
					cmd = Command.createEventCommand(task.getTaskId(),
					1020, clientManager);
				}
				scmdsTab.addCmd(cmd);
				clientManager.getServer().callAppServer(false);
			} else {
				if (!onClient) {
					newComputedRecord = new Record(currRec.getId(), this, true);
				}
				fieldsTab.setServerRcmp(false);
	
				Field tmpField;
				int rmIdx = fieldsTab.getRMIdx();
				int rmSize = fieldsTab.getRMSize();
				for (int i = rmIdx; i < rmIdx + rmSize; i++) {
					tmpField = fieldsTab.getField(i);
					//Compute phisical & virtual non-rcmp, taken by initial fields values
					if (!onClient && fieldsTab.serverRcmpDone() && tmpField.isVirtual() && 
							!tmpField.virAsReal() && !tmpField.hasInitExp()) {
						Record crtRecTmp = currRec;
						// currRec temporarily points to a blank record, so takeValFromRec reads an
						// empty value. The finally block restores it even if the read throws.
						currRec = newComputedRecord;
						try {
							tmpField.takeValFromRec();
						} finally {
							//if exception restore
							currRec = crtRecTmp;					
						}
					}
					tmpField.compute(false);
				}
			}			
		} finally {
			currRec.setInCompute(false);
			currRec.setLateCompute(false);
			//resume task prop after synchronize compute
			computeBy = originalComputeBy;
		}
	}

}
