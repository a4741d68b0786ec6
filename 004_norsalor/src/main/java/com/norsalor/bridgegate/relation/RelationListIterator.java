/*
 * Walks, by index, the list of child Relations stored under one key of a Relation while that list
 * may still be filling. hasNext blocks, polling the Relation, until the slot at the current
 * position holds a value or the child list is marked fully loaded; next then returns that slot and
 * advances the position.
 */
package com.norsalor.bridgegate.relation;

import com.norsalor.bridgegate.Relation;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.iterator.RichIterator;
import com.norsalor.util.log.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class RelationListIterator extends RichIterator<Relation> implements Iterator<Relation> {

    private volatile Relation relation;
    private final String key;

    public RelationListIterator(Relation relation, String key) {
        this.relation = relation;
        this.key = key;
    }
    /**
     * Index of the next element to return; only next advances it, and only after the element
     * proved to be a Relation.
     */
    private int position = 0;

    @Override
    public boolean hasNext() {
        Object obj = relation.getData(key);

        if (obj instanceof List<?> currentList) {
            // Wait until the element at the current position is present
            // or the child list is fully loaded
            int targetSize = currentList.size();
            while ((targetSize <= position || currentList.get(position) == null) && !relation.isChildFullyLoaded(key)) {
                GeneralUtil.sleep(2);
                // The list is read again each round rather than kept, so whatever list the
                // Relation now holds under the key is seen, not only the one read first.
                currentList = (List<?>) relation.getData(key);
                targetSize = currentList.size();
            }

            // Example: list size 3, position 3, child fully loaded: the wait ends and the flag is
            // false. A null slot in a fully loaded list still gives true, and next then throws.
            final boolean flag = position < targetSize || (position < currentList.size() && relation.isChildFullyLoaded(key));
            if (!flag && Log.isDebug(getClass())) {
                Log.debug(getClass(), "Has Next is false {key=" + key + "}, {position=" + position + "},"
                        + " {targetSize=" + targetSize + "},  {isFullyLoaded=" + relation.isChildFullyLoaded(key) + "}");
            }
            return flag;
        }
        if (Log.isDebug(getClass())) {
            Log.debug(getClass(), "Has Next is false Because Obj is not list " 
                    + "{key=" + key + "}, {position=" + position + "}, "
                    + " {isFullyLoaded=" + relation.isChildFullyLoaded(key) + "}");
        }
        return false;
    }

    @Override
    public Relation next() {
        Relation next = null;
        if (hasNext()) {
            List<?> list = (List<?>) relation.getRelationMap().get(key);
            Object nextObj = ((List<?>) relation.getRelationMap().get(key)).get(position);
            if (nextObj instanceof Relation r) {
                next = r;
            } else {
                // A slot that is not a Relation, including a null left in a fully loaded list, is
                // logged with the list size, load state and a stack trace before the exception.
                Log.error(getClass(), "Non-relation element found in relation list [" + key + "~" + position + "]" + ((nextObj != null) ? nextObj.getClass() : " NEXT OBJ IS NULL "+"~list.size="+list.size()+"~isfullyloaded="+relation.isChildFullyLoaded(key)));
                Log.error(getClass(), this.getStackTrace());
                throw new IllegalStateException("Non-relation element found in relation list [" + key + "~" + position + "]" + ((nextObj != null) ? nextObj.getClass() : " NEXT OBJ IS NULL  "+"~list.size="+list.size()+"~isfullyloaded="+relation.isChildFullyLoaded(key)));
            }
            position++;
            return next;
        }
        throw new NoSuchElementException();
    }

    private String getStackTrace() {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        // The Throwable is never thrown; it only captures the current call stack as text for the
        // log.
        new Throwable("").printStackTrace(pw);
        return sw.toString();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
