package com.norsalor.bridgegate.auth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A token that lets a caller use the server's API (table bg_api_tokens), with its use history.
 * A token read for an unknown token text has no id ({@link #isNull()}).
 */
public class APIToken implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String STATUS_ACTIVE = "ACTIVE";
	public static final String STATUS_REVOKED = "REVOKED";

	private int id = -1;
	private String name;
	private String token;
	private String status;
	private String created_by;
	private Date date;
	private List<APITokenHistory> tokenHist = new ArrayList<APITokenHistory>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreated_by() {
		return created_by;
	}

	public void setCreated_by(String created_by) {
		this.created_by = created_by;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<APITokenHistory> getTokenHist() {
		return tokenHist;
	}

	public void setTokenHist(List<APITokenHistory> tokenHist) {
		this.tokenHist = tokenHist;
	}

	/** True for the empty token given for an unknown token text. */
	public boolean isNull() {
		return id < 0 || token == null;
	}
}
