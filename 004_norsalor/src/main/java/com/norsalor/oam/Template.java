/*
 * Holds one template revision: its path, content, last editor, revision and local revision ids,
 * group id, comment, modification timestamp and a list of related templates. Each constructor
 * fills a different subset of fields. Only the eight-argument constructor derives the display
 * string lastModifiedDate from the timestamp. The data field is serialized through a Gson adapter.
 */
package com.norsalor.oam;

import com.google.gson.annotations.JsonAdapter;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.AdapterStringJson;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.simple.JSONObject;

public class Template {
    String path;
    String lastModifiedUser;
    String revisionId;
    String localRevisionId;
    String lastModifiedDate;
    /**
     * Defaults to empty, but constructors can store null; getComment turns null back into "".
     */
    String comment = "";

    /**
     * Gson serializes this field through AdapterStringJson instead of as a plain string.
     */
    @JsonAdapter(AdapterStringJson.class)
    String data;
    long groupId;
    Timestamp lastModifiedTS;
    /**
     * Starts empty; addRelatedGroup swaps in the given list rather than appending to it.
     */
    ArrayList<Template> relatedGroup = new ArrayList<>();
    public Template(String path, String data, String lastModifiedUser, String revisionId) {
        this.path = path;
        this.data = data;
        this.lastModifiedUser = lastModifiedUser;
        this.revisionId = revisionId;
    }

    public Template(String path, String data, String lastModifiedUser, String revisionId, String localRevisionId, long groupId, String comment) {
        this.path = path;
        this.data = data;
        this.lastModifiedUser = lastModifiedUser;
        this.revisionId = revisionId;
        this.localRevisionId = localRevisionId;
        this.groupId = groupId;
        this.comment = comment;
    }

    /**
     * The only constructor that fills lastModifiedDate; the others leave it null unless
     * setLastModifiedDate is called.
     */
    public Template(String path, String data, String lastModifiedUser, String revisionId, String localRevisionId, long groupId, Timestamp lastModifiedTS, String comment) {
        this.path = path;
        this.data = data;
        this.lastModifiedUser = lastModifiedUser;
        this.revisionId = revisionId;
        this.localRevisionId = localRevisionId;
        this.groupId = groupId;
        this.lastModifiedTS = lastModifiedTS;
        if (lastModifiedTS != null) {
            try {
                // Uses a 12-hour clock with an AM/PM marker, for example month abbreviation, day,
                // year, then time like "03:07PM".
                SimpleDateFormat updateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
                lastModifiedDate = updateFormat.format(lastModifiedTS);
            } catch (Exception e) {
                // If formatting throws, the timestamp's own toString output is used as the display
                // date.
                lastModifiedDate = lastModifiedTS.toString();
            }
        }
        this.comment = comment;
    }

    /**
     * Leaves localRevisionId and lastModifiedDate null, and comment at its empty default.
     */
    public Template(String path, String data, String lastModifiedUser, String revisionId, long groupId, Timestamp lastModifiedTS) {
        this.path = path;
        this.data = data;
        this.groupId = groupId;
        this.lastModifiedUser = lastModifiedUser;
        this.revisionId = revisionId;
        this.lastModifiedTS = lastModifiedTS;
    }

    public void addRelatedGroup(ArrayList<Template> grp) { relatedGroup = grp; }
    public ArrayList<Template> getRelatedGroup() { return relatedGroup; }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getData() {
        return data;
    }

    /**
     * Returns data passed through TextUtil.replaceNewLines for diff display; the stored data is
     * unchanged.
     */
    public String getDataForDiff() {
        return TextUtil.replaceNewLines(data);
    }

    public JSONObject toJSON() {
        JSONObject json= new JSONObject();
        return json;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getLastModifiedUser() {
        return lastModifiedUser;
    }

    public Timestamp getlastModifiedTS() {return lastModifiedTS; }

    public void setLastModifiedUser(String lastModifiedUser) {
        this.lastModifiedUser = lastModifiedUser;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public void setRevisionId(String revisionId) {
        this.revisionId = revisionId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getLocalRevisionId() {
        return localRevisionId;
    }

    public void setLocalRevisionId(String localRevisionId) {
        this.localRevisionId = localRevisionId;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getComment() {
        // Never returns null, even when a constructor or setComment stored null.
        return comment == null ? "" : comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * True only when the very first character is '<'; leading whitespace, empty content or null
     * data give false.
     */
    public boolean isXML() {
        if (data != null && data.startsWith("<"))
            return true;
        return false;
    }

}
