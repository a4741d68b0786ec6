/*
 * Iterates the immediate children stored under one key of a Relation, then continues with rows
 * pulled from a database sub-query. The constructor snapshots what is already there; hasNext
 * drains that snapshot first, takes the first Relation found as root, and then asks root's
 * database data handler for further results until none remain.
 */
package com.norsalor.bridgegate.relation;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.iterator.RichIterator;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ShallowChildDatabaseIterator extends RichIterator<Relation> implements Iterator<Relation> {
    
    private Relation root = null;
    /**
     * Result fetched ahead by hasNext and held until next takes it, so repeated hasNext calls
     * neither skip nor re-fetch.
     */
    private Relation next;
    private final Iterator<?> alreadyRetrieved;
    

    public ShallowChildDatabaseIterator(Relation relation, String key) {
        final Object obj = relation.getData(key);
        if (obj instanceof List<?> children) {
            // Copies the list so later changes to it do not reach this iterator;
            // ImmutableList.copyOf throws on a null element.
            alreadyRetrieved = ImmutableList.copyOf(children).iterator();
        } else {
            Relation first = relation.getChildByTypePatiently(key);
            if (first != null) {
                alreadyRetrieved = ImmutableList.of(first).iterator();
            } else {
                alreadyRetrieved = ImmutableList.of().iterator();
            }
        }
    }

    @Override
    public boolean hasNext() {
        while (next == null && alreadyRetrieved.hasNext()) {
            final Object tmp = alreadyRetrieved.next();
            if (tmp instanceof Relation) {
                next = (Relation) tmp;
                if (root == null) {
                    root = next;
                }
            }            
        }

        if (next == null && root != null && root.getSavedSubQuery() != null && root.getDatabaseDataHandler() != null) {
            next = root.getDatabaseDataHandler().getNextSubQueryResult(root, false);
            
            int queryNum = root.getRecordNumber();            
            // Query text and record count are logged only for record numbers up to 6, under the
            // following number: record number 3 is stored at 4.
            if (queryNum <= 6) {
                long recCnt = root.getRecordCount();
                String logMsg = "<br>\n"+LocalizedText.encodeKey("INBOUND_GEN_QUERY_")+root.getSavedSubQuery().toString()+"<br>\n"+LocalizedText.encodeKey("RESULT_SET_CNT_")+recCnt;
                root.getDatabaseDataHandler().getSubQueryLog().put(queryNum+1, logMsg);
            }
        }
        if (root != null && next == null) {
            // Clearing the saved sub-query makes every later hasNext skip the database branch and
            // report false once the snapshot is empty.
            root.setHasSubQry(false);
            root.setSavedSubQuery(null);
        }
        
        return next != null;
    }

    @Override
    public Relation next() {
        if (hasNext()) {
            Relation ret = next;
            next = null;
            return ret;
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
