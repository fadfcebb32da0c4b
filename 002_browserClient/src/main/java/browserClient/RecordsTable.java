package browserClient;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a list of <code>{@link Record}</code> structures.
 *
 * @see Record
 */
public class RecordsTable implements ConstInterface, Cloneable {
    protected final int REC_NOT_FOUND = -1;
    private Vector records;
    private Hashtable hashTab;
    /**
     * The last filled index in the table
     */
    private int lastFetchedRecIdx = Integer.MIN_VALUE;
    /**
     * Current row in db table (server side)
     */
    private int initialCurrRecId = Integer.MIN_VALUE;
    /*
     * true for in-table linked list structures
     */
    private boolean useLinkedList = false;
    private ClientManager clientManager;
    private XMLparser xmlParser;

    /**
     * Removes a <code>{@link Record}</code> from the list.
     *
     * @param rec the removed record
     */
    protected void removeRecord(Record rec) {
        int recIdx = records.indexOf(rec);
        if (recIdx >= 0)
            removeRecord(recIdx);
    }

    /**
     * The last filled index in the table.
     */
    protected int getLastFetchedIdx() {
        return lastFetchedRecIdx;
    }

    /**
     * Removes all records from this table.
     */
    protected void removeAll() {
        records.removeAllElements();
        hashTab.clear();
        // initialCurrRecId and insertCnt are not reset here.
        lastFetchedRecIdx = Integer.MIN_VALUE;
    }

    protected RecordsTable(boolean useLinkedList, ClientManager aClientManager) {
        clientManager = aClientManager;
        xmlParser = clientManager.getXMLParser();
        records = new Vector();
        // getRecord looks records up by an Integer of their id, so getHashKey must give an equal
        // key for lookups to succeed.
        hashTab = new Hashtable(100, 0.7f);
        this.useLinkedList = useLinkedList;
    }

    /**
     * Adds a <tt>record</tt> to the table.
     *
     * @param rec a record to add
     */
    protected void addRecord(Record rec) {
        // Records already present by equals are skipped, so adding twice has no effect.
        if (records.indexOf(rec) < 0)
            addRec(rec);
    }

    /**
     * Inserts a <tt>record</tt> to the table at <tt>index</tt>.
     *
     * @param rec a record to insert
     */
    protected void insertRecord(Record rec, int index) {
        // Valid indexes run from 0 to size. Links are set before insertElementAt, so
        // elementAt(index) is the record about to be pushed down.
        Record prevRec = null, nextRec = null;
        if (useLinkedList) {
            // insert from beginning
            if (index > 0) {
                prevRec = (Record) records.elementAt(index - 1);
                rec.setPrevRec(prevRec);
                prevRec.setNextRec(rec);
            }
            if (index != records.size()) {
                nextRec = (Record) records.elementAt(index);
                rec.setNextRec(nextRec);
                nextRec.setPrevRec(rec);
            }
        }
        records.insertElementAt(rec, index);
        hashTab.put(rec.getHashKey(), rec);
    }

    /**
     * Clones this table. Clones all its records too.
     *
     * @return the cloned table
     */
    protected RecordsTable replicate() {
        try {
            // clone() leaves the copy sharing this table's vector and hashtable, so both are
            // replaced before the copied records are added.
            RecordsTable cloned = (RecordsTable) clone();
            cloned.records = new Vector();
            cloned.hashTab = new Hashtable(100, 0.7f);

            for (int i = 0; i < records.size(); i++) {
                Record clonedRec = ((Record) (records.elementAt(i))).replicate();
                cloned.records.addElement(clonedRec);
                cloned.hashTab.put(clonedRec.getHashKey(), clonedRec);
            }
            return cloned;
        } catch (CloneNotSupportedException e) {
            clientManager.writeErrorToLog("in RecordsTable.replicate(): " + e.getMessage());
            return null;
        }
    }

    /**
     * Search all the loaded records of the table for the record with the requested <tt>id</tt>.
     * If the record is found, the method sets the <code>lastFetchedRecIdx</code> to <tt>record index</tt>.
     *
     * @param recId the requested record ID
     * @return the <code>{@link Record}</code> found in the table or null if no record is found.
     */
    protected Record getRecord(int recId) {
        Integer hashKey;
        Record rec;

        hashKey = new Integer(recId);
        rec = (Record) hashTab.get(hashKey);
        if (rec != null)
            lastFetchedRecIdx = records.indexOf(rec);
        return rec;
    }

    /**
     * Returns the index of the record with the requested <tt>id</tt>.
     * The lookup goes through <code>getRecord</code>, so <code>lastFetchedRecIdx</code> is updated too.
     *
     * @param recId the requested record's id
     * @return index of the requested record or -1 if not found.
     */
    protected int getRecIdx(int recId) {
        int idx = REC_NOT_FOUND;
        Record rec = getRecord(recId);
        if (rec != null) {
            idx = records.indexOf(rec);
        }
        return idx;
    }

    /**
     * Returns a <code>record</code> at <tt>index</tt> and sets the <code>lastFetchedRecIdx</code> to <tt>index</tt>
     *
     * @param index the requested index
     * @return the <code>Record</code> found at <tt>index</tt>.
     */
    protected Record getRecByIdx(int index) {
        Record rec;

        // Out of range, this only logs and returns null, and lastFetchedRecIdx is left unchanged.
        if (index >= 0 && index < records.size()) {
            rec = (Record) records.elementAt(index);
            lastFetchedRecIdx = index;
            return rec;
        } else
            clientManager.writeDevToLog("in RecordsTable.getRecByIdx() index out of bounds: " + index);
        return null;
    }

    /**
     * Fills the table from the "rec" tags of the parsed XML.
     *
     * @return the cursor move indication
     */
    protected char fillData(DataView dv, char operation, boolean reCheckRequired) {
        boolean first;
        Record rec = null, lastFilledRec = null, existingRec;
        int i = 0;
        char cursorMove = 'N';


        first = true;
        initialCurrRecId = Integer.MIN_VALUE;
        insertCnt = 0;


        String tag = xmlParser.getNextTag();
        // The loop reads consecutive "rec" tags and stops at the first tag with another name.
        // cursorMove ends as the value set by the last record: 'C' if only the first record was
        // filled, 'F' if a later one was, 'T' if it was unfilled, and 'N' if no record came.
        while (tag != null && tag.equals("rec")) {
            rec = new Record(dv);
            boolean recFilled = rec.fillData();

            Vector dcRefs = rec.getDcRefs();
            // dcRefs from a filled record are pushed to every record already in the table, before
            // this record is added.
            if (recFilled && !dv.hasMainTable() && dcRefs != null)
                for (int r=0; r < getSize(); r++)
                    getRecByIdx(r).setDcRefs(dcRefs);

            if (recFilled) {
                if (dv.getTask().getMode() != 'C')
                    rec.setOldRec(); // not to call restart
                initialCurrRecId = rec.getId();
                serverCurrRec = rec.replicate();
                if (first)
                    cursorMove = 'C';
                else
                    cursorMove = 'F';
            } else {
                rec.setOldRec(); // not to call restart
                cursorMove = 'T';
            }

            // For a record already in the table, its links, mode, computed flag and modified state
            // are saved first, because setSameAs copies every attribute over them. They are
            // restored afterwards.
            existingRec = getRecord(rec.getId());
            if (existingRec != null) {
                boolean modified = existingRec.modified();
                char recMode = existingRec.getMode();
                boolean existingRecComputed = existingRec.isComputed();
                Record prevRec = existingRec.getPrevRec();
                Record nextRec = existingRec.getNextRec();

                existingRec.setSameAs(rec, false); // copy all records' attributes
                existingRec.setPrevRec(prevRec);
                existingRec.setNextRec(nextRec);
                existingRec.setComputed(existingRecComputed);

                if (modified) {
                    existingRec.setModified();
                }
                // The record restarts in its saved mode only when it is not computing or
                // force-updating, and it either was modified or its data differs from the incoming
                // record.
                if (reCheckRequired && !existingRec.inCompute() && !existingRec.inForceUpdate() &&
                        (modified || !existingRec.isSameRecData(rec, true))) {
                    existingRec.restart(recMode);
                }
            } else { // need to insert the record to the table
                // With operation 'B', new records go to the front, so insertCnt counts how far
                // existing records shift down.
                if (operation == 'B')
                    insertCnt++;
                if (operation == 'B')
                    insertRecord(rec, 0);
                else
                    addRec(rec);
                if (recFilled && dv.getTask().getMode() == 'C')
                    rec.setMode('i');
                rec.setComputed(true);
            }
            first = false;
            if (recFilled)
                lastFilledRec = rec;
            tag = xmlParser.getNextTag();
        }

            // unlimited table on the GUI
        for (i=0; !dv.hasMainTable() && lastFilledRec != null && i < dv.getChunkSize()-1; i++) {
            rec = new Record(dv);
            rec.setSameAs(lastFilledRec, false, lastFilledRec.getId() + i + 1);
            rec.setOldRec();
            addRec(rec);
        }

        // This keeps lastFetchedRecIdx on the same record after the front inserts. For example,
        // index 4 becomes 7 after three inserts.
        if (operation == 'B')
            lastFetchedRecIdx = lastFetchedRecIdx + insertCnt;

        // When no filled record arrived, serverCurrRec is copied from the view's current record
        // only if no "rec" tag came at all. Otherwise it is null.
        if (initialCurrRecId == Integer.MIN_VALUE) {
            if (first) {
                if (dv.getCurrRec() != null)
                    serverCurrRec = dv.getCurrRec().replicate();
                else
                    serverCurrRec = null; // dv->select, clause fills no records
            }
            else
                serverCurrRec = null;
        }
        return cursorMove;
    }

    protected int getSize() {
        return records.size();
    }

    protected int getInitialCurrRecId() {
        return initialCurrRecId;
    }

    /**
     * Current row in db table (server side)
     */
    private Record serverCurrRec;

    /**
     * Adds a record to a table and adjusts the links.
     *
     * @param rec new record
     */
    private void addRec(Record rec) {
        Record lastRec = null;

        // With linked lists on, the previous last record and the new one are linked both ways.
        if (useLinkedList) // polymorphism
            if (records.size() > 0) { // add a single record in the end
                lastRec = (Record) records.lastElement();
                lastRec.setNextRec(rec);
                rec.setPrevRec(lastRec);
            }
        records.addElement(rec);
        hashTab.put(rec.getHashKey(), rec);
    }

    protected Record getServerCurrRec() {
        return serverCurrRec;
    }

    private int insertCnt = Integer.MIN_VALUE;

    protected int getInsertCount() {
        return insertCnt;
    }

    /**
     * An inserted record ('i') is sent with its previous link walked back past inserted or unsent
     * records, or ones not in the table or placed after it. The original link is restored once its
     * XML is built.
     */
    protected void buildXML(FieldsTable table, StringBuffer xmlDoc) {
        int i, recIdx = -1;
        Record afterAdd = null;
        Record rec, prevRec;

        for (i = 0; i < records.size(); i++) {
            rec = (Record) records.elementAt(i);
            prevRec = afterAdd = rec.getPrevRec(); // save for restore
            if (rec.sendToServer()) {
                // find close prev record (with lowest index)
                while (afterAdd != null && (afterAdd.getMode() == 'i' || !afterAdd.sendToServer()) &&
                        rec.getMode() == 'i' &&
                        ((recIdx = getRecIdx(afterAdd.getId())) > i ||
                                recIdx == REC_NOT_FOUND || !afterAdd.sendToServer())) // skip records after AFTER
                {
                    afterAdd = afterAdd.getPrevRec();
                    rec.setPrevRec(afterAdd);
                }

                rec.buildXML(xmlDoc, false);
                if (afterAdd != prevRec) // recover from prev session's modifications
                    rec.setPrevRec(prevRec);
            }

        }
    }

    /**
     * Remove a record from this table.
     *
     * @param index removed record's index
     */
    protected void removeRecord(int index) {
        Record rec;

        // Neighbours are relinked around the removed record, whose own links are left as they
        // were. A bad index throws Error, while removeRecord(Record) ignores records not in the
        // table.
        if (index >= 0 && index < records.size()) {
            rec = (Record) records.elementAt(index);
            if (useLinkedList) {
                if (index > 0)
                    ((Record) records.elementAt(index - 1)).setNextRec(rec.getNextRec());
                if (index + 1 < records.size())
                    ((Record) records.elementAt(index + 1)).setPrevRec(rec.getPrevRec());
            }
            hashTab.remove(rec.getHashKey());
            records.removeElementAt(index);
        } else
            throw new Error("in RecordsTable.removeRecord(): invalid index: " + index);
    }

}
