/*
 * Yields the keys of a Relation that map to child Relations, while that Relation may still be
 * loading. Keys come from a snapshot; when it runs out before the Relation is fully loaded,
 * hasNext sleeps and rebuilds it, leaving out keys recorded in alreadyProcessed.
 */
package com.norsalor.bridgegate.relation;

import com.norsalor.bridgegate.Relation;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.iterator.RichIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class RelationKeyIterator extends RichIterator<String> implements Iterator<String> {

    private final Relation relation;
    private final Set<String> alreadyProcessed;
    private Iterator<String> keyIterator;
    private String key;
    private boolean fullyLoaded;

    public RelationKeyIterator(Relation relation) {
        this.relation = relation;
        alreadyProcessed = new HashSet<>();
        keyIterator = keyIterator();
    }

    private Iterator<String> keyIterator() {
        List<String> keys = new ArrayList<>();
        // The flag is read before the keys, so when it is true every key read below was already
        // present; iteration can then end without missing keys added in between.
        fullyLoaded = relation.isFullyLoaded();
        for (String key : relation.getKeys()) {
            if (!alreadyProcessed.contains(key)) {
                Object obj = relation.getRelationMap().get(key);
                if (obj instanceof List<?> l) {
                    //Ignore a list of non-Relations, they are not child nodes
                    if (!l.isEmpty() && l.get(0) instanceof Relation) {
                        keys.add(key);
                    }
                } else if (obj instanceof Relation) {
                    keys.add(key);
                }
            }
        }
        return keys.iterator();
    }

    @Override
    public boolean hasNext() {
        // Each round rebuilds the snapshot; a fully loaded Relation with nothing left ends the
        // loop, and hasNext returns false.
        while (!keyIterator.hasNext() && !fullyLoaded) {
            GeneralUtil.sleep(2);
            keyIterator = keyIterator();
        }

        return keyIterator.hasNext();
    }

    @Override
    public String next() {
        // Records the key returned last time before advancing, so a later rebuild skips it.
        alreadyProcessed.add(key);
        if (hasNext()) {
            key = keyIterator.next();
            return key;
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
